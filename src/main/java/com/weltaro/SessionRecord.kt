/*
 * Summarizes one activity. Unless given, maximum speed equals average speed, the end time is
 * startedAt plus elapsedMillis, and the route lists are empty.
 */
package com.weltaro

data class SessionRecord(
    val sport: Sport,
    val startedAt: Long,
    val elapsedMillis: Long,
    val distanceMeters: Double,
    val speedKmh: Double,
    val maxSpeedKmh: Double = speedKmh,
    val route: List<Pair<Double, Double>> = emptyList(),
    val routeAltitudes: List<Double?> = emptyList(),
    val endedAtMillis: Long = startedAt + elapsedMillis,
    /** Calorías estimadas (kcal); opcional. */
    val caloriesKcal: Int? = null
)
