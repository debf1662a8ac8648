/*
 * Immutable state of one recording, which is replaced through copy on each change. route and
 * routeAltitudes share indexes, and the default currentTime is the creation time.
 */
package com.weltaro

data class TrackingSnapshot(
    val status: TrackingStatus = TrackingStatus.IDLE,
    val sport: Sport = Sport.WALK,
    val startedAt: Long? = null,
    val elapsedMillis: Long = 0,
    val distanceMeters: Double = 0.0,
    val speedKmh: Double = 0.0,
    val maxSpeedKmh: Double = 0.0,
    val currentTime: Long = System.currentTimeMillis(),
    val route: List<Pair<Double, Double>> = emptyList(),
    val currentSpeedKmh: Double = 0.0,
    val routeAltitudes: List<Double?> = emptyList()
)
