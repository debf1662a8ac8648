/*
 * Persists the exercise profile as four strings in the "weltaro_sync" preferences. After any
 * change it asks SessionRepository to fill in calories missing from sessions. Reading returns a
 * profile only when all four values are present, the numbers parse and the profile passes
 * isUsable.
 */
package com.weltaro

import android.content.Context

object ExerciseProfileRepository {
    private const val PREFS = "weltaro_sync"
    private const val WEIGHT = "profile_weight_kg"
    private const val HEIGHT = "profile_height_cm"
    private const val BIRTH = "profile_birth_date"
    private const val SEX = "profile_sex"

    fun save(context: Context, profile: ExerciseProfile?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (profile == null) {
            // Passing null clears all four values, after which get returns null.
            prefs.edit().remove(WEIGHT).remove(HEIGHT).remove(BIRTH).remove(SEX).apply()
        } else {
            prefs.edit()
                .putString(WEIGHT, profile.weightKg.toString())
                .putString(HEIGHT, profile.heightCm.toString())
                .putString(BIRTH, profile.birthDate)
                .putString(SEX, profile.sex)
                .apply()
        }
        // This call runs after apply(), which updates the in-memory preferences at once, so the
        // refill reads the new profile.
        SessionRepository.fillMissingCalories(context)
    }

    fun get(context: Context): ExerciseProfile? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each "?: return null" makes a missing or unparsable value end the read with no profile.
        val profile = ExerciseProfile(
            weightKg = prefs.getString(WEIGHT, null)?.toDoubleOrNull() ?: return null,
            heightCm = prefs.getString(HEIGHT, null)?.toDoubleOrNull() ?: return null,
            birthDate = prefs.getString(BIRTH, null) ?: return null,
            sex = prefs.getString(SEX, null) ?: return null,
        )
        return profile.takeIf { it.isUsable() }
    }
}
