/*
 * Sends workout sessions, deletions, preferences, locations and logins to a remote API, making one
 * blocking HttpURLConnection POST per call on the calling thread. All calls except login identify
 * the device by the phone number stored in SessionIdentity plus its owner token, and some fall
 * back to the SIM line number from readPhone. Most calls skip sending when API_TOKEN still starts
 * with "CAMBIAR_". Apart from login, which returns a Result, and delete, which only logs, failures
 * come back as false with a short reason in lastError. syncPreferences uploads local podcast, TV
 * and favorite data, applies the profile and favorites the server returns, and then hands its
 * result over to syncChannels.
 */
package com.weltaro

import android.content.Context
import android.location.Location
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SessionSyncClient {
    private const val TAG = "WeltaRoSync"
    // Token compartido que la API espera en las cabeceras de cada petición.
    private const val API_TOKEN = "YOUR_API_TOKEN"
    @Volatile var lastError: String = ""
    /**
     * Set to -1 before any channel sync has run, and again whenever a channel response has no
     * channel_favorites array. Otherwise it holds the size of the last favorites array received.
     */
    @Volatile var lastChannelFavoriteCount: Int = -1

    /**
     * On success the Result holds the phone number, the session token and the admin flag, in that
     * order. Any network, HTTP or parsing failure becomes a failed Result instead of an exception
     * thrown to the caller.
     */
    fun login(usuario: String, password: String): Result<Triple<String, String, Boolean>> = runCatching {
        val body = JSONObject()
            .put("usuario", usuario.trim())
            .put("password", password)
        val connection = (URL(ApiConfig.LOGIN_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $API_TOKEN")
            setRequestProperty("X-Device-Name", Build.MANUFACTURER + " " + Build.MODEL)
            setRequestProperty("X-Device-Model", Build.MODEL)
            setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        // For non-2xx codes the body comes from errorStream, which can be null. In that case
        // response becomes an empty string instead of failing.
        val code = connection.responseCode; val stream = if (code in 200..299) connection.inputStream else connection.errorStream; val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The exception message is the server's "error" field when the body is JSON and that field
        // is non-blank. Otherwise it is a generic message that includes the HTTP code.
        if (connection.responseCode !in 200..299) { val details = runCatching { JSONObject(response).optString("error") }.getOrNull().orEmpty(); throw IllegalStateException(details.ifBlank { "Error HTTP ${connection.responseCode} en la API" }) }
        val json = runCatching { JSONObject(response) }.getOrNull() ?: throw IllegalStateException("La API no devolvió JSON válido (HTTP ${connection.responseCode})")
        // A 2xx reply is still rejected unless ok is true and both telefono and token are present
        // and non-blank.
        if (!json.optBoolean("ok") || json.optString("telefono").isBlank() || json.optString("token").isBlank()) throw IllegalStateException("Respuesta de login no válida")
        Triple(json.getString("telefono"), json.getString("token"), json.optBoolean("is_admin", false))
    }

    /**
     * Returns false when no identity is stored, when the server answers outside 2xx, or when any
     * exception occurs. The response body is never read.
     */
    fun logAppOpen(context: Context): Boolean = runCatching {
        val telefono = SessionIdentity.get(context) ?: return@runCatching false
        val body = JSONObject()
            .put("telefono", telefono)
            .put("owner_token", SessionIdentity.token(context))
        val connection = (URL(ApiConfig.APP_OPEN_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $API_TOKEN")
            setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
            setRequestProperty("X-Device-Name", Build.MANUFACTURER + " " + Build.MODEL)
            setRequestProperty("X-Device-Model", Build.MODEL)
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // The length must be fixed before the output stream is opened, and it must match the
            // bytes written exactly, so it is computed from the same byte array.
            setFixedLengthStreamingMode(bytes.size)
            outputStream.use { it.write(bytes) }
        }
        val ok = connection.responseCode in 200..299
        connection.disconnect()
        ok
    }.getOrDefault(false)

    /**
     * Returns true only when the server accepts the session with a 2xx code. Missing data, the
     * placeholder token, HTTP errors and exceptions all return false.
     */
    fun sync(context: Context, snapshot: TrackingSnapshot): Boolean {
        // A snapshot without a start time has nothing to upload.
        val startedAt = snapshot.startedAt ?: return false
        val telefono = SessionIdentity.get(context) ?: readPhone(context)
        if (telefono.isNullOrBlank()) return false.also { Log.w(TAG, "No se pudo obtener el teléfono del dispositivo; sesión solo local") }
        if (API_TOKEN.startsWith("CAMBIAR_")) return false.also { Log.w(TAG, "API_TOKEN no configurado; sesión solo local") }
        // Whole seconds are truncated toward zero, so 1_999 ms becomes 1. A negative elapsed time
        // is clamped to 0.
        val seconds = (snapshot.elapsedMillis / 1000L).coerceAtLeast(0L)
        val kilometers = snapshot.distanceMeters / 1_000.0
        // Example: 3_000 m in 900_000 ms gives 900 / 3 = 300 seconds per km. At 10 m or less the
        // pace is null, and pace_seconds_per_km is left out of the body.
        val pace = if (kilometers > 0.01) (snapshot.elapsedMillis / 1000.0 / kilometers).toInt() else null
        // ISO_INSTANT always renders in UTC with a trailing Z.
        val startedTime = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(startedAt))
        val endedTime = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(snapshot.currentTime))
        val route = JSONArray()
        // Each route row is [first, second], with the altitude at the same index appended when one
        // exists. If routeAltitudes is shorter than route, the trailing rows have only two
        // elements.
        snapshot.route.forEachIndexed { index, point ->
            route.put(JSONArray().put(point.first).put(point.second).also { row ->
                snapshot.routeAltitudes.getOrNull(index)?.let(row::put)
            })
        }
        val body = JSONObject()
            .put("telefono", telefono)
            .put("owner_token", SessionIdentity.token(context))
            .put("sport", snapshot.sport.name)
            .put("started_at", startedTime)
            .put("ended_at", endedTime)
            .put("elapsed_seconds", seconds)
            .put("distance_meters", snapshot.distanceMeters)
            .put("average_speed_kmh", snapshot.speedKmh)
            .put("max_speed_kmh", snapshot.maxSpeedKmh)
            .put("route", route)
            .also { json -> pace?.let { json.put("pace_seconds_per_km", it) } }

        return runCatching {
            val connection = (URL(ApiConfig.SYNC_SESSION_URL)
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                // The JSONObject built above only collects the values. The request itself is sent
                // as a form-encoded body, not as JSON.
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $API_TOKEN")
                setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
                setRequestProperty("User-Agent", "WeltaRo-Android/1.0")
            }
            val parts = mutableListOf<String>()
            // Fields are written in this fixed order, and any key that is absent or JSON null is
            // skipped, as pace is for short distances. optString turns numbers into their decimal
            // text.
            listOf(
                "telefono", "owner_token", "sport", "started_at", "ended_at",
                "elapsed_seconds", "distance_meters", "average_speed_kmh", "max_speed_kmh", "pace_seconds_per_km"
            ).forEach { key ->
                if (body.has(key) && !body.isNull(key)) {
                    parts.add("${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(body.optString(key), "UTF-8")}")
                }
            }
            // The whole route travels as JSON text inside a single form field, and falls back to
            // "[]" if the array is missing.
            val routeValue = body.optJSONArray("route")?.toString() ?: "[]"
            parts.add("route=${URLEncoder.encode(routeValue, "UTF-8")}")
            val form = parts.joinToString("&").toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(form.size)
            connection.outputStream.use { it.write(form) }

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                val detail = runCatching {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                }.getOrNull().orEmpty()
                // Runs of whitespace in the error body are collapsed into single spaces and cut to
                // 100 characters, which keeps lastError and the log short.
                val cleanDetail = detail.replace(Regex("\\s+"), " ").take(100)
                lastError = "sesión: HTTP $responseCode" + if (cleanDetail.isNotBlank()) " ($cleanDetail)" else ""
                Log.w(TAG, "API respondió HTTP $responseCode: $cleanDetail")
                return@runCatching false
            }
            connection.disconnect()
            true
        }.onFailure {
            // Only the exception's class name is kept in lastError. The full throwable goes to the
            // log.
            lastError = "sesión: " + it.javaClass.simpleName
            Log.w(TAG, "No se pudo sincronizar la sesión", it)
        }.getOrDefault(false)
    }

    /**
     * Adapts a stored SessionRecord into a snapshot. endedAtMillis stands in for currentTime, so
     * ended_at becomes the record's end time.
     */
    fun sync(context: Context, session: SessionRecord): Boolean = sync(
        context,
        TrackingSnapshot(sport = session.sport, startedAt = session.startedAt, currentTime = session.endedAtMillis, elapsedMillis = session.elapsedMillis, distanceMeters = session.distanceMeters, speedKmh = session.speedKmh, maxSpeedKmh = session.maxSpeedKmh, route = session.route, routeAltitudes = session.routeAltitudes)
    )

    /**
     * Runs without reporting a result. It returns silently when there is no phone or the token is
     * the placeholder, and server errors are only logged.
     */
    fun delete(context: Context, startedAt: Long) {
        val telefono = SessionIdentity.get(context) ?: readPhone(context) ?: return
        if (API_TOKEN.startsWith("CAMBIAR_")) return
        // The start time is sent in UTC as "yyyy-MM-dd HH:mm:ss", not as the ISO instant that sync
        // sends for the same field. For example, an instant at 07:05:09Z is sent as "...
        // 07:05:09".
        val formattedStartedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
            .withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochMilli(startedAt))
        val body = JSONObject()
            .put("telefono", telefono)
            .put("owner_token", SessionIdentity.token(context))
            .put("started_at", formattedStartedAt)
        runCatching {
            val connection = (URL(ApiConfig.DELETE_SESSION_URL)
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $API_TOKEN")
                setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
                setRequestProperty("User-Agent", "WeltaRo-Android/1.0")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                setFixedLengthStreamingMode(bytes.size)
                outputStream.use { it.write(bytes) }
            }
            if (connection.responseCode !in 200..299) Log.w(TAG, "API de borrado respondió HTTP ${connection.responseCode}")
            connection.disconnect()
        }.onFailure {
            Log.w(TAG, "No se pudo borrar la sesión en el servidor", it)
        }
    }

    fun syncPreferences(context: Context): Boolean {
        val telefono = SessionIdentity.get(context) ?: readPhone(context) ?: return false
        if (API_TOKEN.startsWith("CAMBIAR_")) return false

        // This one array is placed under both tv.favorites and channel_favorites, so the two
        // copies always hold the same pending ids.
        val channelFavoriteIds = JSONArray()
            .also { array -> ChannelFavoriteRepository.pendingForServer(context).forEach { array.put(it) } }
        val body = JSONObject()
            .put("telefono", telefono)
            .put("owner_token", SessionIdentity.token(context))
            .put("podcasts", PodcastRepository.pendingBackupJson(context))
            .put("tv", TvChannelRepository.backupJson(context).put("favorites", channelFavoriteIds))
            .put("channel_favorites", channelFavoriteIds)
            .put("channel_favorites_removed", JSONArray().also { array -> ChannelFavoriteRepository.removedForServer(context).forEach { array.put(it) } })

        return runCatching {
            val connection = (URL(ApiConfig.SYNC_PREFERENCES_URL)
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $API_TOKEN")
                setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
                setRequestProperty("User-Agent", "WeltaRo-Android/1.0")
                val bytes = body.toString().toByteArray(Charsets.UTF_8); setFixedLengthStreamingMode(bytes.size)
                outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            // The body is read only on a 2xx code. On an error the response stays empty and is
            // never parsed.
            val response = if (code in 200..299) connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else ""
            connection.disconnect()
            if (code !in 200..299) { lastError = "preferencias: HTTP $code"; Log.w(TAG, "API preferencias respondió HTTP $code"); false } else {
                val json = runCatching { JSONObject(response) }.getOrElse { lastError = "preferencias: respuesta no JSON"; throw it }
                if (!json.optBoolean("ok", false)) { lastError = "preferencias: respuesta no válida"; false } else {
                // The local profile is touched only when profile_ok is true. A missing or
                // incomplete profile object then saves null.
                if (json.optBoolean("profile_ok", false)) {
                    val profile = json.optJSONObject("profile")?.let { p ->
                        val weightKg = if (p.isNull("weight_kg")) null else p.optDouble("weight_kg").takeIf { value -> !value.isNaN() && !value.isInfinite() }
                        val heightCm = if (p.isNull("height_cm")) null else p.optDouble("height_cm").takeIf { value -> !value.isNaN() && !value.isInfinite() }
                        // A JSON null read through optString comes back as the text "null", so
                        // that text is treated as absent too.
                        val birthDate = p.optString("birth_date").takeIf { it.isNotBlank() && it != "null" }
                        val sex = p.optString("sex").takeIf { it.isNotBlank() && it != "null" }
                        // All four fields must be usable, or no profile is built.
                        if (weightKg != null && heightCm != null && birthDate != null && sex != null) {
                            ExerciseProfile(weightKg, heightCm, birthDate, sex)
                        } else null
                    }
                    ExerciseProfileRepository.save(context, profile)
                }
                // Local favorites are replaced only when the server sends the array. A missing key
                // leaves them unchanged.
                json.optJSONArray("channel_favorites")?.let { ChannelFavoriteRepository.replaceFromServer(context, it) }
                json.optJSONArray("podcast_favorites")?.let { PodcastRepository.replaceFromServer(context, it) }
                // Called even when either array is absent, in which case null is passed through.
                PodcastRepository.replacePlaybackStateFromServer(context, json.optJSONArray("podcast_played"), json.optJSONArray("podcast_episode_favorites"))
                // When preferences succeed, the overall result is whatever the channel download
                // returns.
                syncChannels(context, telefono) }
            }
        }.onFailure { lastError = "preferencias: " + it.javaClass.simpleName; Log.w(TAG, "No se pudieron sincronizar radios y podcasts", it) }.getOrDefault(false)
    }

    fun syncLocation(context: Context, location: Location): Boolean {
        // Only the stored identity is used here, with no SIM number fallback, and only the
        // X-WELTARO-TOKEN header is sent.
        val phone = SessionIdentity.get(context)
        // These messages carry no area prefix, unlike the other sync paths.
        if (phone == null) { lastError = "sin teléfono guardado"; return false }
        if (API_TOKEN.startsWith("CAMBIAR_")) { lastError = "token no configurado"; return false }
        val body = JSONObject()
            .put("telefono", phone)
            .put("owner_token", SessionIdentity.token(context))
            .put("latitud", location.latitude)
            .put("longitud", location.longitude)
            .put("precision_metros", location.accuracy)
            .put("fecha_hora", Instant.ofEpochMilli(location.time).toString())
        return runCatching {
            val connection = (URL(ApiConfig.SYNC_LOCATION_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
                val bytes = body.toString().toByteArray(Charsets.UTF_8); setFixedLengthStreamingMode(bytes.size)
                outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            // The connection is closed on both success and HTTP failure, and the returned boolean
            // is taken from the code read before closing.
            if (code !in 200..299) lastError = "HTTP $code"
            connection.disconnect(); code in 200..299
        }.onFailure { lastError = it.javaClass.simpleName }.getOrDefault(false)
    }

    /**
     * The public entry point for a channel refresh. It adds the phone lookup with SIM fallback and
     * the placeholder-token check that syncChannels itself does not perform.
     */
    fun syncChannelsNow(context: Context): Boolean {
        val telefono = SessionIdentity.get(context) ?: readPhone(context) ?: return false
        if (API_TOKEN.startsWith("CAMBIAR_")) return false
        return syncChannels(context, telefono)
    }

    /**
     * Returns true only when the reply is 2xx, parses as JSON, has ok set to true and contains a
     * channels key. Admin status, channel favorites and the remote channel list are updated only
     * in that case.
     */
    private fun syncChannels(context: Context, telefono: String): Boolean {
        val body = JSONObject()
            .put("telefono", telefono)
            .put("owner_token", SessionIdentity.token(context))
        return runCatching {
            val connection = (URL(ApiConfig.SYNC_CHANNELS_URL)
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $API_TOKEN")
                setRequestProperty("X-WELTARO-TOKEN", API_TOKEN)
                setRequestProperty("User-Agent", "WeltaRo-Android/1.0")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                setFixedLengthStreamingMode(bytes.size)
                outputStream.use { it.write(bytes) }
            }
            val ok = if (connection.responseCode !in 200..299) {
                lastError = "canales: HTTP ${connection.responseCode}"
                Log.w(TAG, "API canales respondió HTTP ${connection.responseCode}"); false
            } else {
                val response = connection.inputStream
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }.trim().removePrefix("\uFEFF")
                // The first 80 characters of the received text are kept in lastError, and the
                // error is rethrown so that runCatching records the failure.
                val json = try { JSONObject(response) } catch (parseError: Exception) {
                    lastError = "canales: respuesta no JSON (" +
                        response.replace(Regex("\\s+"), " ").take(80) + ")"
                    throw parseError
                }
                if (!json.optBoolean("ok") || !json.has("channels")) {
                    lastError = "canales: respuesta sin canales"; false
                } else {
                    // The admin flag is rewritten only when the key is present, so a reply without
                    // it keeps the stored value.
                    if (json.has("is_admin")) SessionIdentity.setAdmin(context, json.optBoolean("is_admin", false))
                    json.optJSONArray("channel_favorites")?.also { favoritesArray ->
                        lastChannelFavoriteCount = favoritesArray.length()
                        ChannelFavoriteRepository.replaceFromServer(context, favoritesArray)
                    } ?: run { lastChannelFavoriteCount = -1 }
                    val channels = json.optJSONArray("channels") ?: JSONArray()
                    // The channel list is replaced with whatever array was sent, which may be
                    // empty.
                    TvChannelRepository.replaceRemote(context, channels)
                    true
                }
            }
            connection.disconnect()
            ok
        }.onFailure {
            // Si la respuesta no fue JSON, lastError ya trae el fragmento recibido y se conserva.
            if (it !is JSONException || !lastError.startsWith("canales: respuesta no JSON")) {
                // Any other failure replaces lastError with the exception class name.
                lastError = "canales: " + it.javaClass.simpleName
            }
            Log.w(TAG, "No se pudieron descargar los canales", it)
        }.getOrDefault(false)
    }

    @Suppress("DEPRECATION")
    private fun readPhone(context: Context): String? = runCatching {
        // line1Number may be null or empty on many devices, and both cases give null. A
        // SecurityException from missing permission is also caught and turned into null.
        context.getSystemService(TelephonyManager::class.java)?.line1Number?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}
