/*
 * Persists exercise sessions as one JSON array string in private SharedPreferences and rebuilds
 * SessionRecord lists from it. Every change (save, delete, fillMissingCalories, importBackup)
 * reads the whole list, edits it in memory and passes it to write, so the stored array is replaced
 * in full each time. Records are kept newest first, and a session's startedAt serves as its
 * identity for deletion and for skipping duplicates on import. The same JSON shape, built by
 * toJson and parsed by read or toSessionRecord, also goes into a backup file that carries podcast
 * and TV data. Sessions can also be rendered into an HTML page with one map per session.
 */
package com.weltaro

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SessionRepository {
    private const val PREFS = "weltaro_sessions"
    private const val KEY = "items"

    /**
     * A snapshot with no start time or with zero or negative moving time is dropped without error.
     * Otherwise calories are estimated from the stored profile, and the record is inserted at
     * index 0 so the list stays newest first.
     */
    fun save(context: Context, snapshot: TrackingSnapshot) {
        val startedAt = snapshot.startedAt ?: return
        if (snapshot.elapsedMillis <= 0L) return
        val records = read(context).toMutableList()
        val calories = ExerciseCalorieEstimator.estimate(
            profile = ExerciseProfileRepository.get(context),
            sport = snapshot.sport,
            durationMillis = snapshot.elapsedMillis,
            speedKmh = snapshot.speedKmh,
            altitudes = snapshot.routeAltitudes
        )
        records.add(0, SessionRecord(snapshot.sport, startedAt, snapshot.elapsedMillis, snapshot.distanceMeters, snapshot.speedKmh, snapshot.maxSpeedKmh, snapshot.route, snapshot.routeAltitudes, snapshot.currentTime, calories))
        write(context, records)
    }

    fun read(context: Context): List<SessionRecord> {
        // A missing key means nothing has been saved yet, and it yields an empty list.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Any bad entry, such as a missing required field, an unknown sport name or a malformed
        // point, makes the whole parse fail, and the method returns an empty list rather than a
        // partial one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val startedAt = item.getLong("startedAt")
                val elapsed = item.getLong("elapsed")
                val route = buildList {
                    val points = item.optJSONArray("route")
                    if (points != null) {
                        for (routeIndex in 0 until points.length()) {
                            val point = points.getJSONArray(routeIndex)
                            add(point.getDouble(0) to point.getDouble(1))
                        }
                    }
                }
                // Altitudes are read from the same route points, so both lists have equal length
                // and matching indexes. A point with only two elements, a JSON null third element
                // or a non-finite value gives null. Example: [[1.0,2.0,650.0],[1.1,2.1]] gives
                // altitudes [650.0, null].
                val altitudes = buildList {
                    val points = item.optJSONArray("route")
                    if (points != null) {
                        for (routeIndex in 0 until points.length()) {
                            val point = points.getJSONArray(routeIndex)
                            add(if (point.length() > 2 && !point.isNull(2)) point.optDouble(2).takeIf { it.isFinite() } else null)
                        }
                    }
                }
                // Entries without maxSpeed fall back to the average speed. Entries without endedAt
                // use startedAt plus elapsed, for example 1,000,000 + 600,000 = 1,600,000.
                // Calories stay null when the key is absent or JSON null.
                SessionRecord(
                    sport = Sport.valueOf(item.getString("sport")),
                    startedAt = startedAt,
                    elapsedMillis = elapsed,
                    distanceMeters = item.getDouble("distance"),
                    speedKmh = item.getDouble("speed"),
                    maxSpeedKmh = item.optDouble("maxSpeed", item.getDouble("speed")),
                    route = route,
                    routeAltitudes = altitudes,
                    endedAtMillis = item.optLong("endedAt", startedAt + elapsed),
                    caloriesKcal = if (item.has("caloriesKcal") && !item.isNull("caloriesKcal")) item.optInt("caloriesKcal") else null
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Removes every record whose startedAt matches, so two sessions sharing a start time are
     * deleted together.
     */
    fun delete(context: Context, startedAt: Long) {
        write(context, read(context).filterNot { it.startedAt == startedAt })
    }

    /**
     * Does nothing when no profile exists. Only records without calories are re-estimated, and
     * storage is rewritten only if at least one estimate came back non-null.
     */
    fun fillMissingCalories(context: Context) {
        val profile = ExerciseProfileRepository.get(context) ?: return
        val records = read(context)
        var changed = false
        val updated = records.map { record ->
            if (record.caloriesKcal != null) return@map record
            val calories = ExerciseCalorieEstimator.estimate(profile, record.sport, record.elapsedMillis, record.speedKmh, record.routeAltitudes)
            changed = changed || calories != null
            record.copy(caloriesKcal = calories)
        }
        if (changed) write(context, updated)
    }

    fun exportAllHtml(context: Context, sessions: List<SessionRecord>): File {
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(Date())
        val file = File(context.cacheDir, "weltaro_sesiones_${stamp}.html")
        // Each section's script uses the index to give its map element and variables unique names.
        // The map centres on the first point or a fixed fallback, and it fits the route bounds
        // only when there is more than one point.
        val content = sessions.mapIndexed { index, record ->
            val route = record.route.joinToString(",") { "[${it.first},${it.second}]" }
            val startedDate = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(record.startedAt))
            val endedDate = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(record.endedAtMillis))
            // Total time is the wall-clock span but never less than moving time, and stops are the
            // remainder. Example: start 0, end 3,600,000 and elapsed 3,000,000 give total
            // 3,600,000 and stops 600,000. A span of only 2,000,000 gives total 3,000,000 and
            // stops 0.
            val totalMillis = (record.endedAtMillis - record.startedAt).coerceAtLeast(record.elapsedMillis)
            val stoppedMillis = (totalMillis - record.elapsedMillis).coerceAtLeast(0L)
            // Metres are converted to kilometres with two decimals, formatted with the default
            // locale.
            val distance = "%.2f".format(record.distanceMeters / 1000)
            val speed = "%.1f".format(record.speedKmh)
            val maxSpeed = "%.1f".format(record.maxSpeedKmh)
            val pace = formatPace(record.distanceMeters, record.elapsedMillis)
            val calories = record.caloriesKcal?.let { "$it kcal" } ?: "no disponibles"
            "<section><h2>${record.sport.label}</h2>" +
                "<p>Inicio: $startedDate · Fin: $endedDate</p>" +
                "<p>Tiempo total: ${formatDuration(totalMillis)} · Movimiento: ${formatDuration(record.elapsedMillis)} · Paradas: ${formatDuration(stoppedMillis)} · Distancia: $distance km · Velocidad media: $speed km/h · Velocidad punta: $maxSpeed km/h · Ritmo medio: $pace · Calorías: $calories</p>" +
                "<div id=\"map$index\" class=\"map\"></div>" +
                "<script>" +
                "const p$index=[$route];const c$index=p$index[0]||[40.4168,-3.7038];const m$index=L.map('map$index').setView(c$index,16);L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19}).addTo(m$index);if(p$index.length>1){const l$index=L.polyline(p$index,{color:'#2e7d32',weight:5}).addTo(m$index);m$index.fitBounds(l$index.getBounds());}" +
                "</script></section>"
        }.joinToString("\n")
        // All sections go into one page whose head loads the map library's stylesheet and script
        // over the network, so the maps need connectivity when the file is opened.
        file.writeText("<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><link rel=\"stylesheet\" href=\"https://unpkg.com/leaflet@1.9.4/dist/leaflet.css\"><script src=\"https://unpkg.com/leaflet@1.9.4/dist/leaflet.js\"></script><style>body{font-family:Arial;margin:20px}.map{height:320px;margin-bottom:25px}</style></head><body><h1>Sesiones WeltaRo</h1>$content</body></html>")
        return file
    }

    fun exportBackup(context: Context): File {
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(Date())
        val file = File(context.cacheDir, "weltaro_copia_${stamp}.json")
        // Sessions are re-read from storage, so the backup reflects what is persisted rather than
        // any list a caller holds.
        val sessions = JSONArray().also { array -> read(context).forEach { array.put(it.toJson()) } }
        val backup = JSONObject().apply {
            put("version", 3)
            put("sessions", sessions)
            put("podcasts", PodcastRepository.backupJson(context))
            put("tv", TvChannelRepository.backupJson(context))
        }
        file.writeText(backup.toString())
        return file
    }

    fun importBackup(context: Context, uri: Uri): Int {
        // A URI that cannot be opened is treated as an empty array, so nothing is added and 0 is
        // returned.
        val raw = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: "[]"
        // Accepts either a full backup object or a bare array of sessions.
        val backup = runCatching { JSONObject(raw) }.getOrNull()
        // A parsed object supplies its sessions array, and text that is not an object is parsed as
        // a bare array. Unlike in read, parse failures here are not caught and reach the caller.
        val array = backup?.optJSONArray("sessions") ?: JSONArray(raw)
        val current = read(context).toMutableList()
        var added = 0
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val startedAt = item.getLong("startedAt")
            // Duplicates are detected by startedAt against both stored records and entries added
            // earlier in this loop, so importing the same backup twice adds nothing the second
            // time.
            if (current.none { it.startedAt == startedAt }) {
                current.add(item.toSessionRecord())
                added += 1
            }
        }
        // Sorting restores newest-first order after imported entries were appended at the end.
        write(context, current.sortedByDescending { it.startedAt })
        // Podcasts and channel favourites are restored only from a full backup object, after
        // sessions are written.
        backup?.optJSONObject("podcasts")?.let { PodcastRepository.restoreBackup(context, it) }
        backup?.optJSONObject("tv")?.let { TvChannelRepository.restoreBackup(context, it) }
        return added
    }

    /**
     * Replaces the whole stored array. apply updates the in-memory preferences immediately and
     * saves them to disk in the background.
     */
    private fun write(context: Context, records: List<SessionRecord>) {
        val array = JSONArray()
        records.forEach { array.put(it.toJson()) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
    }

    /**
     * Each route point becomes a two-element array, plus the altitude at the same index when one
     * exists. Calories are omitted when null, and both readers turn a missing key back into null.
     */
    private fun SessionRecord.toJson() = JSONObject().apply {
        put("sport", sport.name)
        put("startedAt", startedAt)
        put("endedAt", endedAtMillis)
        put("elapsed", elapsedMillis)
        put("distance", distanceMeters)
        put("speed", speedKmh)
        put("maxSpeed", maxSpeedKmh)
        caloriesKcal?.let { put("caloriesKcal", it) }
        put("route", JSONArray().also { array ->
            route.forEachIndexed { index, point ->
                array.put(JSONArray().apply {
                    put(point.first)
                    put(point.second)
                    routeAltitudes.getOrNull(index)?.let { put(it) }
                })
            }
        })
    }

    /**
     * Parses one backup entry with the same rules and defaults as read, but it throws on bad input
     * instead of returning an empty list.
     */
    private fun JSONObject.toSessionRecord(): SessionRecord {
        val startedAt = getLong("startedAt")
        val elapsed = getLong("elapsed")
        val route = buildList {
            val points = optJSONArray("route")
            if (points != null) {
                for (index in 0 until points.length()) {
                    val point = points.getJSONArray(index)
                    add(point.getDouble(0) to point.getDouble(1))
                }
            }
        }
        val altitudes = buildList {
            val points = optJSONArray("route")
            if (points != null) {
                for (index in 0 until points.length()) {
                    val point = points.getJSONArray(index)
                    add(if (point.length() > 2 && !point.isNull(2)) point.optDouble(2).takeIf { it.isFinite() } else null)
                }
            }
        }
        return SessionRecord(Sport.valueOf(getString("sport")), startedAt, elapsed, getDouble("distance"), getDouble("speed"), optDouble("maxSpeed", getDouble("speed")), route, altitudes, optLong("endedAt", startedAt + elapsed), if (has("caloriesKcal") && !isNull("caloriesKcal")) optInt("caloriesKcal") else null)
    }
}
