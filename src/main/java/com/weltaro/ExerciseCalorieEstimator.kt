/*
 * Estimates calories for one session. It picks a met value from the sport and the average speed
 * band, subtracts the resting share derived from the profile, and scales the result by the
 * duration. It then adds a climb term based on filtered altitude gains. It returns null when the
 * profile is missing or unusable, when the duration is not positive, or when no age can be
 * derived.
 */
package com.weltaro

object ExerciseCalorieEstimator {
    fun estimate(
        profile: ExerciseProfile?,
        sport: Sport,
        durationMillis: Long,
        speedKmh: Double,
        altitudes: List<Double?>,
    ): Int? {
        val validProfile = profile?.takeIf { it.isUsable() && durationMillis > 0 } ?: return null
        // A negative speed counts as 0, so it falls into the lowest band of each sport.
        val speed = speedKmh.coerceAtLeast(0.0)
        // Each band's bound is exclusive: a run at exactly 9.7 km/h gets 11.0.
        val met = when (sport) {
            Sport.RUN -> when {
                speed < 8 -> 7.0
                speed < 9.7 -> 9.8
                speed < 11.3 -> 11.0
                speed < 12.9 -> 11.8
                else -> 12.8
            }
            Sport.WALK -> when {
                speed < 3.2 -> 2.0
                speed < 4.8 -> 3.3
                speed < 6.4 -> 5.0
                else -> 6.5
            }
            Sport.BIKE -> when {
                speed < 16 -> 4.0
                speed < 19 -> 6.0
                speed < 22 -> 8.0
                speed < 25 -> 10.0
                speed < 30 -> 12.0
                else -> 15.0
            }
        }
        val age = validProfile.ageYears() ?: return null
        val sexConstant = when (validProfile.sex) {
            "male" -> 5.0
            "female" -> -161.0
            else -> -78.0
        }
        val dailyRestingCalories = 10.0 * validProfile.weightKg + 6.25 * validProfile.heightCm - 5.0 * age + sexConstant
        // Active calories per minute above the Mifflin-St Jeor resting rate.
        val activityKcalPerMinute = (3.5 * met * validProfile.weightKg / 200.0 - dailyRestingCalories / 1440.0)
            .coerceAtLeast(0.0)
        var calories = activityKcalPerMinute * (durationMillis / 60_000.0)
        val ascent = reliableAscent(altitudes)
        if (ascent > 0.0) {
            val kcalPerKgPerMeter = if (sport == Sport.WALK) 0.0055 else 0.009
            calories += validProfile.weightKg * ascent * kcalPerKgPerMeter
        }
        // The total is never negative here, so adding 0.5 before toInt rounds half up, e.g. 123.5
        // becomes 124.
        return (calories + 0.5).toInt()
    }

    /**
     * Counts only rises of more than 5 m from the last accepted point, to ignore small altitude
     * noise. Example: 100, 103, 107, 104, 110 gives 7. The step 100 to 107 is taken, and 110 is
     * only 3 above the accepted 107.
     */
    private fun reliableAscent(altitudes: List<Double?>): Double {
        val values = altitudes.filterNotNull().filterNot { it.isInfinite() || it.isNaN() }
        if (values.size < 2) return 0.0
        var accepted = values.first()
        var total = 0.0
        values.drop(1).forEach { value ->
            val delta = value - accepted
            when {
                delta > 5.0 -> { total += delta; accepted = value }
                delta < -5.0 -> accepted = value
            }
        }
        return total
    }
}
