// Stand-in for the app's own sync server and the podcast directory, which can't be had here. It serves every
// endpoint of ApiConfig, the directory search, the RSS feeds it lists and the update file, on its own state seeded
// from weltaro-server.json: it stores what the app sends and answers from that.
package com.weltaro.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Listens on a single loopback context and handles each exchange under the instance lock, so
 * requests, reset and phone lookups never interleave. Route records the path, then picks the
 * handler by path, checking the token header only for the update paths and the app_api paths.
 * Handlers return a JSON string or raw bytes: bytes go out as application/octet-stream, a Refused
 * keeps its own status, and any other exception becomes 400 with ok false. Per-number state lives
 * in Phone objects created on first lookup; once mobile_login sets a token, owned rejects that
 * number's requests whose owner_token differs, with 403.
 */
class SyncServer private constructor(private val http: HttpServer) {
    /** What the server keeps for one phone number. */
    class Phone {
        var token: String? = null
        var opens = 0
        var profile: JSONObject? = null
        /** Keyed by the start's epoch second. */
        val sessions = sortedMapOf<Long, JSONObject>()
        val locations = mutableListOf<JSONObject>()
        val channelFavorites = linkedSetOf<String>()
        val podcastFavorites = linkedMapOf<String, JSONObject>()
        val played = linkedSetOf<String>()
        val episodeFavorites = linkedSetOf<String>()
    }

    private class Refused(val code: Int, message: String) : Exception(message)

    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    private lateinit var data: JSONObject
    private val phones = mutableMapOf<String, Phone>()
    var updateVersion = 0
    var updateFile = ByteArray(0)
    /** The path of each request, in order. */
    val requests = mutableListOf<String>()

    init {
        reset()
        http.createContext("/") { exchange -> respond(exchange) }
        http.start()
    }

    /** Forgets everything the app sent and seeds the state again from the data file. */
    @Synchronized
    fun reset() {
        data = JSONObject(SyncServer::class.java.getResource("/weltaro-server.json")!!.readText())
        phones.clear()
        requests.clear()
        val profiles = data.getJSONObject("profiles")
        profiles.keys().forEach { phone(it).profile = profiles.getJSONObject(it) }
        val favorites = data.getJSONObject("channel_favorites")
        favorites.keys().forEach { key -> phone(key).channelFavorites += strings(favorites.getJSONArray(key)) }
        updateVersion = data.getJSONObject("update").getInt("version_code")
        updateFile = ByteArray(0)
    }

    @Synchronized
    fun phone(telefono: String): Phone = phones.getOrPut(telefono) { Phone() }

    @Synchronized
    private fun respond(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (refused: Refused) {
            refused.code to JSONObject().put("ok", false).put("error", refused.message).toString()
        } catch (error: Exception) {
            400 to JSONObject().put("ok", false).put("error", "Petición no válida: ${error.message}").toString()
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path
        requests += path
        val token = exchange.requestHeaders.getFirst("X-WELTARO-TOKEN")
        return when {
            path == "/search" -> search(query(exchange.requestURI.rawQuery.orEmpty())["term"].orEmpty())
            path.startsWith("/feeds/") -> feed(path.removePrefix("/feeds/").removeSuffix(".xml"))
            path == "/app_api/check_update.php" || path.startsWith("/files/") -> {
                if (token != UPDATE_TOKEN) throw Refused(401, "Token de actualización no válido")
                if (path.startsWith("/files/")) updateFile
                else JSONObject().put("ok", true).put("version_code", updateVersion)
                    .put("apk_url", baseUrl + "files/" + data.getJSONObject("update").getString("file")).toString()
            }
            path.startsWith("/app_api/") -> {
                if (token != API_TOKEN) throw Refused(401, "Token de la API no válido")
                val raw = exchange.requestBody.readBytes().decodeToString()
                val name = path.removePrefix("/app_api/").removeSuffix(".php")
                if (name == "sync_session") syncSession(query(raw)) else api(name, JSONObject(raw))
            }
            else -> throw Refused(404, "No existe $path")
        }
    }

    private fun api(name: String, body: JSONObject): String {
        if (name == "mobile_login") return login(body)
        val telefono = body.getString("telefono")
        val phone = owned(telefono, body.optString("owner_token"))
        val answer = JSONObject().put("ok", true)
        when (name) {
            "app_open" -> phone.opens += 1
            "delete_session" -> answer.put("deleted", phone.sessions.remove(second(body.getString("started_at"))) != null)
            "sync_location" -> phone.locations += JSONObject().put("latitud", body.getDouble("latitud"))
                .put("longitud", body.getDouble("longitud")).put("precision_metros", body.optDouble("precision_metros"))
                .put("fecha_hora", body.getString("fecha_hora"))
            "sync_channels" -> {
                account(telefono)?.let { answer.put("is_admin", it.getBoolean("is_admin")) }
                answer.put("channels", data.getJSONArray("channels")).put("channel_favorites", JSONArray(phone.channelFavorites))
            }
            "sync_preferences" -> {
                val podcasts = body.getJSONObject("podcasts")
                objects(podcasts.getJSONArray("favorites_add")).forEach { phone.podcastFavorites[it.getString("feed")] = it }
                strings(podcasts.getJSONArray("favorites_remove")).forEach { phone.podcastFavorites.remove(it) }
                phone.played += strings(podcasts.getJSONArray("played_add"))
                phone.played -= strings(podcasts.getJSONArray("played_remove")).toSet()
                phone.episodeFavorites += strings(podcasts.getJSONArray("episode_favorites_add"))
                phone.episodeFavorites -= strings(podcasts.getJSONArray("episode_favorites_remove")).toSet()
                phone.channelFavorites += strings(body.getJSONArray("channel_favorites"))
                phone.channelFavorites -= strings(body.getJSONArray("channel_favorites_removed")).toSet()
                answer.put("profile_ok", phone.profile != null).putOpt("profile", phone.profile)
                    .put("podcast_favorites", JSONArray(phone.podcastFavorites.values))
                    .put("podcast_played", JSONArray(phone.played))
                    .put("podcast_episode_favorites", JSONArray(phone.episodeFavorites))
                    .put("channel_favorites", JSONArray(phone.channelFavorites))
            }
            else -> throw Refused(404, "No existe $name")
        }
        return answer.toString()
    }

    private fun login(body: JSONObject): String {
        val account = objects(data.getJSONArray("accounts"))
            .firstOrNull { it.getString("usuario") == body.getString("usuario") && it.getString("password") == body.getString("password") }
            ?: throw Refused(401, "Usuario o contraseña incorrectos")
        val telefono = account.getString("telefono")
        val token = UUID.randomUUID().toString().replace("-", "")
        phone(telefono).token = token
        return JSONObject().put("ok", true).put("telefono", telefono).put("token", token)
            .put("is_admin", account.getBoolean("is_admin")).toString()
    }

    private fun syncSession(form: Map<String, String>): String {
        val startedAt = second(form.getValue("started_at"))
        val session = JSONObject()
        form.forEach { (key, value) -> session.put(key, if (key == "route") JSONArray(value) else value) }
        owned(form.getValue("telefono"), form["owner_token"]).sessions[startedAt] = session
        return JSONObject().put("ok", true).toString()
    }

    private fun search(term: String): String {
        val results = objects(data.getJSONArray("podcasts")).filter {
            term.isNotBlank() && (it.getString("collectionName") + " " + it.getString("artistName")).contains(term.trim(), ignoreCase = true)
        }.map { podcast ->
            JSONObject().put("collectionName", podcast.getString("collectionName")).put("artistName", podcast.getString("artistName"))
                .put("artworkUrl100", podcast.getString("artworkUrl100"))
                .put("feedUrl", podcast.optString("id").takeIf { it.isNotBlank() }?.let { baseUrl + "feeds/$it.xml" } ?: "")
        }
        return JSONObject().put("resultCount", results.size).put("results", JSONArray(results)).toString()
    }

    private fun feed(id: String): ByteArray {
        val podcast = objects(data.getJSONArray("podcasts")).firstOrNull { it.optString("id") == id } ?: throw Refused(404, "No existe $id")
        val items = objects(podcast.getJSONArray("episodes")).joinToString("") { episode ->
            val date = listOf("pubDate", "published").firstOrNull(episode::has)?.let { "<$it>${episode.getString(it)}</$it>" }.orEmpty()
            val enclosure = episode.optString("audio").takeIf { it.isNotBlank() }?.let { "<enclosure url=\"$it\" type=\"audio/mpeg\"/>" }.orEmpty()
            val title = episode.optString("title").takeIf { it.isNotBlank() }?.let { "<title>$it</title>" }.orEmpty()
            "<item>$title$date$enclosure</item>"
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>${podcast.getString("collectionName")}</title>" +
            "$items</channel></rss>").toByteArray()
    }

    /** A phone that signed in answers only to the token it was given then. */
    private fun owned(telefono: String, ownerToken: String?): Phone = phone(telefono).also {
        if (it.token != null && it.token != ownerToken) throw Refused(403, "Token del propietario no válido")
    }

    private fun account(telefono: String) = objects(data.getJSONArray("accounts")).firstOrNull { it.getString("telefono") == telefono }

    companion object {
        const val API_TOKEN = "YOUR_API_TOKEN"
        const val UPDATE_TOKEN = "YOUR_UPDATE_TOKEN"

        /** Starts the server on a free port of this machine and points the app's settings at it. */
        fun startLocal(): SyncServer = SyncServer(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)).also {
            System.setProperty("weltaro.api.base", it.baseUrl + "app_api/")
            System.setProperty("weltaro.podcast.search", it.baseUrl + "search")
        }

        /**
         * The epoch second of a start time in both forms the app sends: the ISO instant of sync_session and
         * delete's UTC "yyyy-MM-dd HH:mm:ss", which has no milliseconds.
         */
        fun second(value: String): Long = runCatching { Instant.parse(value) }.getOrElse {
            LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC)
        }.epochSecond

        private fun query(raw: String): Map<String, String> = raw.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

        private fun strings(array: JSONArray) = List(array.length()) { array.getString(it) }.filter { it.isNotBlank() }

        private fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }
    }
}
