/*
 * Commands sent through the companion helpers move the snapshot between states. Location fixes add
 * distance, speed and route points to the snapshot. Every change goes through publish, so the
 * store and the recovery mirror stay in step. STOP hands the final snapshot to finish, which saves
 * it, syncs it on a background thread, clears the mirror and resets the store. The file also has
 * text formatters for duration and pace.
 */
package com.weltaro

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Foreground location service that records a session. The live state is TrackerStore's snapshot,
 * mirrored by TrackingRecoveryRepository, so a recording brought back as PAUSED resumes or stops
 * here too. While tracking, currentTime marks the last update and the time since then counts as
 * moving time; a pause banks it and a resume restarts the clock, so paused time is left out.
 */
class TrackingService : Service() {
    private val listener = LocationListener(::onFix)
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs for every command, STOP included, because each command arrives through
        // startForegroundService.
        startForegroundNotice(1, "Grabando actividad", android.R.drawable.ic_menu_mylocation)
        val now = System.currentTimeMillis()
        val current = TrackerStore.snapshot.value
        // A null intent, as after a sticky restart, matches no branch. The state is then left
        // unchanged and only listener registration is checked.
        when (intent?.action) {
            // START is ignored unless the state is IDLE, so a repeated start can't overwrite a
            // running session. A missing sport extra defaults to WALK.
            ACTION_START -> if (current.status == TrackingStatus.IDLE) {
                val sport = Sport.valueOf(intent.getStringExtra(EXTRA_SPORT) ?: Sport.WALK.name)
                publish(TrackingSnapshot(TrackingStatus.TRACKING, sport, startedAt = now, currentTime = now))
            }
            ACTION_PAUSE -> if (current.status == TrackingStatus.TRACKING) {
                // Banks the moving time since the last update. For example, elapsed 60000,
                // currentTime 1000 and now 11000 give elapsed 70000.
                publish(current.copy(status = TrackingStatus.PAUSED, elapsedMillis = current.elapsedMillis + now - current.currentTime, currentTime = now))
            }
            ACTION_RESUME -> if (current.status == TrackingStatus.PAUSED || current.status == TrackingStatus.AUTO_PAUSED) {
                // Only currentTime is reset, so the paused interval is never counted.
                publish(current.copy(status = TrackingStatus.TRACKING, currentTime = now))
            }
            ACTION_STOP -> {
                // A paused session already banked its time when it paused, so only TRACKING adds
                // the open interval.
                val moving = if (current.status == TrackingStatus.TRACKING) now - current.currentTime else 0L
                finish(current.copy(elapsedMillis = current.elapsedMillis + moving, currentTime = now))
                // Returning here skips listener registration. NOT_STICKY keeps the system from
                // restarting the stopped service.
                return START_NOT_STICKY
            }
        }
        // The flag stops repeated commands from registering the same listener twice.
        if (!listening) requestLocationFixes(this, 1_000L, listener)
        listening = true
        return START_STICKY
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        super.onDestroy()
    }

    private fun onFix(location: Location) {
        val current = TrackerStore.snapshot.value
        // Fixes that arrive while not TRACKING are dropped entirely.
        if (current.status != TrackingStatus.TRACKING) return
        val now = System.currentTimeMillis()
        // The distance from the last route point. The first fix adds 0.
        val step = current.route.lastOrNull()?.let { (latitude, longitude) ->
            FloatArray(1).also { Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, it) }[0].toDouble()
        } ?: 0.0
        val elapsed = current.elapsedMillis + now - current.currentTime
        val distance = current.distanceMeters + step
        val speedNow = when {
            location.hasSpeed() -> location.speed * 3.6
            // Falls back to meters per millisecond times 3600, which gives km/h. For example, 5 m
            // in 1000 ms is 18 km/h.
            now > current.currentTime -> step / (now - current.currentTime) * 3_600.0
            else -> 0.0
        }
        publish(
            current.copy(
                elapsedMillis = elapsed,
                distanceMeters = distance,
                speedKmh = if (elapsed > 0) distance / elapsed * 3_600.0 else 0.0,
                maxSpeedKmh = max(current.maxSpeedKmh, speedNow),
                currentSpeedKmh = speedNow,
                currentTime = now,
                route = current.route + (location.latitude to location.longitude),
                routeAltitudes = current.routeAltitudes + location.altitude.takeIf { location.hasAltitude() }
            )
        )
    }

    private fun publish(snapshot: TrackingSnapshot) {
        TrackerStore.update(snapshot)
        TrackingRecoveryRepository.save(this, snapshot)
    }

    /**
     * The application context is captured for the sync thread. The store reset to an IDLE snapshot
     * lets a later START be accepted.
     */
    private fun finish(snapshot: TrackingSnapshot) {
        SessionRepository.save(this, snapshot)
        val context = applicationContext
        thread { SessionSyncClient.sync(context, snapshot) }
        TrackingRecoveryRepository.clear(this)
        TrackerStore.update(TrackingSnapshot())
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        private const val ACTION_START = "com.weltaro.tracking.START"
        private const val ACTION_PAUSE = "com.weltaro.tracking.PAUSE"
        private const val ACTION_RESUME = "com.weltaro.tracking.RESUME"
        private const val ACTION_STOP = "com.weltaro.tracking.STOP"
        private const val EXTRA_SPORT = "sport"

        fun start(context: Context, sport: Sport) = send(context, Intent(ACTION_START).putExtra(EXTRA_SPORT, sport.name))
        fun pause(context: Context) = send(context, Intent(ACTION_PAUSE))
        fun resume(context: Context) = send(context, Intent(ACTION_RESUME))
        fun stop(context: Context) = send(context, Intent(ACTION_STOP))

        private fun send(context: Context, intent: Intent) {
            context.startForegroundService(intent.setClass(context, TrackingService::class.java))
        }
    }
}

/**
 * Hours are not capped at 24. For example, 3725000 ms gives 01:02:05.
 */
fun formatDuration(milliseconds: Long): String {
    val totalSeconds = milliseconds / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
}

/**
 * Below 1 m, or with no time, the placeholder is returned. For example, 5000 m in 1500000 ms is
 * 300 s/km, shown as 5:00. Seconds are truncated, not rounded.
 */
fun formatPace(distanceMeters: Double, elapsedMillis: Long): String {
    if (distanceMeters < 1.0 || elapsedMillis <= 0) return "— min/km"
    val secondsPerKm = (elapsedMillis / 1000.0) / (distanceMeters / 1000.0)
    val min = (secondsPerKm / 60).toInt()
    val sec = (secondsPerKm % 60).toInt()
    return String.format(Locale.US, "%d:%02d min/km", min, sec)
}
