package com.weltaro

import java.util.Locale

fun formatDuration(milliseconds: Long): String {
    // Hours are not capped at 24; 3_725_000 ms gives "01:02:05".
    val totalSeconds = milliseconds / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
}

fun formatPace(distanceMeters: Double, elapsedMillis: Long): String {
    // Below 1 m the pace would blow up. 5000 m in 1_500_000 ms gives "5:00 min/km".
    if (distanceMeters < 1.0 || elapsedMillis <= 0) return "— min/km"
    val secondsPerKm = (elapsedMillis / 1000.0) / (distanceMeters / 1000.0)
    val min = (secondsPerKm / 60).toInt()
    val sec = (secondsPerKm % 60).toInt()
    return String.format(Locale.US, "%d:%02d min/km", min, sec)
}
