/*
 * Holds body data for calorie estimates. It is usable only with positive weight and height, sex
 * "female", "male" or "other", and an ISO birth date that is not in the future.
 */
package com.weltaro

import java.time.LocalDate
import java.time.Period

data class ExerciseProfile(
    val weightKg: Double,
    val heightCm: Double,
    val birthDate: String,
    val sex: String,
) {
    fun isUsable(): Boolean = weightKg > 0 && heightCm > 0 && sex in setOf("female", "male", "other") && ageYears() != null
    fun ageYears(): Int? = runCatching {
        val birth = LocalDate.parse(birthDate)
        val today = LocalDate.now()
        if (birth.isAfter(today)) null else Period.between(birth, today).years
    }.getOrNull()
}
