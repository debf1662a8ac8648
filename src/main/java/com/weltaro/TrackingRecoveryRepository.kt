/*
 * Stores the live snapshot as a JSON string in private SharedPreferences so that a recording can
 * be rebuilt after the process restarts. The service calls save on each change and clear when the
 * session finishes. read rebuilds a PAUSED snapshot, and returns null when nothing is stored or
 * the data can't be parsed.
 */
package com.weltaro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Espejo persistente del estado vivo, SIN cifrar. Solo se guarda mientras hay grabación.
object TrackingRecoveryRepository {
    private const val PREFS = "weltaro_active_tracking"
    private const val KEY = "snapshot"

    fun save(context: Context, snapshot: TrackingSnapshot) {
        // An IDLE or unstarted snapshot writes nothing, so whatever was stored before stays there
        // until clear runs.
        if (snapshot.status == TrackingStatus.IDLE || snapshot.startedAt == null) return
        val route = JSONArray()
        // Each point becomes [lat, lon], plus the altitude at the same index when that altitude is
        // not null. For example, (40.4, -3.7) at 650.0 m is stored as [40.4,-3.7,650.0].
        snapshot.route.forEachIndexed { index, point ->
            route.put(JSONArray().put(point.first).put(point.second).apply {
                snapshot.routeAltitudes.getOrNull(index)?.let { put(it) }
            })
        }
        val json = JSONObject()
            .put("sport", snapshot.sport.name)
            .put("startedAt", snapshot.startedAt)
            .put("currentTime", snapshot.currentTime)
            .put("elapsedMillis", snapshot.elapsedMillis)
            .put("distanceMeters", snapshot.distanceMeters)
            .put("speedKmh", snapshot.speedKmh)
            .put("maxSpeedKmh", snapshot.maxSpeedKmh)
            .put("currentSpeedKmh", snapshot.currentSpeedKmh)
            .put("route", route)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json.toString()).apply()
    }

    fun read(context: Context): TrackingSnapshot? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        // Malformed JSON, a missing startedAt or an unknown sport name throws here, and the method
        // then returns null.
        return runCatching {
            val json = JSONObject(raw)
            val route = json.optJSONArray("route") ?: JSONArray()
            val points = mutableListOf<Pair<Double, Double>>()
            val altitudes = mutableListOf<Double?>()
            for (i in 0 until route.length()) {
                val point = route.getJSONArray(i)
                points += point.getDouble(0) to point.getDouble(1)
                // Exactly one altitude is appended per point, with null for a missing, null or
                // non-finite value, so altitudes stays index-aligned with points.
                altitudes += if (point.length() > 2 && !point.isNull(2)) point.optDouble(2).takeIf { it.isFinite() } else null
            }
            TrackingSnapshot(
                status = TrackingStatus.PAUSED, // se recupera como reanudable, nunca como grabación activa
                sport = Sport.valueOf(json.optString("sport", "WALK")),
                startedAt = json.getLong("startedAt"),
                elapsedMillis = json.optLong("elapsedMillis"),
                distanceMeters = json.optDouble("distanceMeters"),
                speedKmh = json.optDouble("speedKmh"),
                maxSpeedKmh = json.optDouble("maxSpeedKmh", json.optDouble("speedKmh")),
                currentTime = json.optLong("currentTime", System.currentTimeMillis()),
                route = points,
                currentSpeedKmh = json.optDouble("currentSpeedKmh"),
                routeAltitudes = altitudes
            )
        }.getOrNull()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
