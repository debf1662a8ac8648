/*
 * Keeps a channel list received from a server in private SharedPreferences and turns it back into
 * sorted MediaStation objects for display. replaceRemote checks and rewrites the incoming JSON
 * into a stored array with fixed keys, renaming stream_url to url. loadRemote reads that array
 * back with the same id, label and scheme checks, so load only sees entries that passed both. load
 * then filters by admin status and unique id and sorts by emitter group, sort order and label. Two
 * URL helpers map recognised pages to a YouTube embed or a direct playlist, and backup and restore
 * hand favorites to ChannelFavoriteRepository.
 */
package com.weltaro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TvChannelRepository {
    private const val PREFS = "weltaro_tv_channels"
    private const val REMOTE = "remote_channels"

    /**
     * Matching is on the trimmed value, case-insensitive and against the whole string, so only the
     * bare page or live URL counts, with an optional slash, query or fragment. Anything else, such
     * as an extra path segment, gives null.
     */
    fun youtubeLiveEmbedUrl(url: String): String? {
        val value = url.trim()
        val isSeptimaPage = value.matches(
            Regex(
                "^https?://(?:player\\.tdtchannels\\.com/television/LaS(?:%c3%a9|é)ptima|laseptima\\.com)/?(?:[?#].*)?$",
                RegexOption.IGNORE_CASE
            )
        )
        val isSeptimaLive = value.matches(
            Regex(
                "^https?://(?:www\\.)?youtube\\.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live(?:[?#].*)?$",
                RegexOption.IGNORE_CASE
            )
        )
        return if (isSeptimaPage || isSeptimaLive) {
            "https://www.youtube.com/embed/ErraEILevPE?autoplay=1&playsinline=1&rel=0&enablejsapi=1"
        } else null
    }

    /**
     * The trimmed value is tested, but any non-matching input is returned exactly as passed,
     * surrounding whitespace included. The path must end right after en_vivo or continue with ? or
     * #, so a trailing slash does not match.
     */
    fun playbackUrl(url: String): String {
        val value = url.trim()
        return if (Regex("^https?://actualidad-rt\\.com/en_vivo(?:$|[?#])", RegexOption.IGNORE_CASE).containsMatchIn(value)) {
            "https://rt-esp.rttv.com/live/rtesp/playlist.m3u8"
        } else {
            url
        }
    }

    fun load(context: Context): List<MediaStation> {
        // The admin check and the id check run before seen.add, so a station dropped for either
        // reason never claims its id. Among repeats, the first one in stored order is kept.
        val seen = LinkedHashSet<Int>()
        // CCTV channels are only shown to admins; channels without a valid or with a repeated id are dropped
        return loadRemote(context).filter { station ->
            (SessionIdentity.isAdmin(context) || !station.isCctv()) &&
                station.channelId > 0 &&
                seen.add(station.channelId)
        }
            .sortedWith(compareBy<MediaStation> {
                // A blank emitter type sorts as "radio" or "tv". Radio types normalised to "01
                // Radio" sort ahead of names that start with letters. Ties fall to sortOrder, then
                // to the lowercase label.
                normalize(it.emitterType.ifBlank { if (it.isRadio) "Radio" else "TV" })
            }.thenBy { it.sortOrder }.thenBy { normalize(it.label) })
    }

    fun backupJson(context: Context): JSONObject {
        return JSONObject().apply {
            // If the favorites backup has no "channels" array, the null put leaves "favorites" out
            // of the result.
            put("favorites", ChannelFavoriteRepository.backupJson(context).optJSONArray("channels"))
        }
    }

    fun replaceRemote(context: Context, channels: JSONArray) {
        val clean = JSONArray()
        for (index in 0 until channels.length()) {
            val item = channels.optJSONObject(index) ?: continue
            // For example, {"id":7} with no channel_id gives 7, and an entry with neither key
            // gives 0 and is dropped.
            val id = item.optInt("channel_id", item.optInt("id", 0))
            val label = item.optString("label").trim()
            val url = item.optString("stream_url").trim()
            if (id > 0 && label.isNotBlank() && (url.startsWith("http", ignoreCase = true) || url.startsWith("pluto://", ignoreCase = true))) {
                val isRadio = item.optBoolean("is_radio", false) || isLikelyRadio(label, url)
                clean.put(JSONObject().apply {
                    put("channel_id", id)
                    put("label", label)
                    put("url", url)
                    put("is_radio", isRadio)
                    put(
                        "emitter_type_name",
                        normalizeEmitter(item.optString("emitter_type_name").trim(), isRadio)
                    )
                    put("sort_order", item.optInt("sort_order", 0))
                })
            }
        }
        // The favorites migration runs against the cleaned list before that list is saved.
        ChannelFavoriteRepository.migrateLegacyUrls(context, clean)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a load right after sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REMOTE, clean.toString()).apply()
    }

    private fun loadRemote(context: Context): List<MediaStation> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REMOTE, null) ?: return emptyList()
        // A stored string that is not valid JSON raises an exception here, which is caught and
        // turned into an empty list.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optInt("channel_id", item.optInt("id", 0))
                    val label = item.optString("label").trim()
                    val url = item.optString("url").trim()
                    if (id > 0 && label.isNotBlank() && (url.startsWith("http", ignoreCase = true) || url.startsWith("pluto://", ignoreCase = true))) {
                        // Radio detection and emitter normalisation are applied again on read, so
                        // entries saved with an older stored form still come out consistent.
                        val isRadio = item.optBoolean("is_radio", false) || isLikelyRadio(label, url)
                        val emitterType = normalizeEmitter(item.optString("emitter_type_name").trim(), isRadio)
                        add(MediaStation(label, url, isRadio, emitterType, item.optInt("sort_order", 0), id))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    fun restoreBackup(context: Context, data: JSONObject) {
        // With no "favorites" array in the backup, the favorites are left untouched.
        data.optJSONArray("favorites")?.let {
            ChannelFavoriteRepository.restoreBackup(context, JSONObject().put("channels", it))
        }
    }

    private fun normalize(value: String): String = value.trim().lowercase()

    /**
     * Case-insensitive substring test on the emitter type or the label.
     */
    private fun MediaStation.isCctv(): Boolean {
        val emitter = normalize(emitterType)
        val label = normalize(this.label)
        return emitter.contains("cctv") || label.contains("cctv")
    }

    /**
     * Label and URL are joined, lowercased and searched by substring. A keyword inside a longer
     * word therefore counts too, as does any ".mp3" or ".aac" anywhere in the URL.
     */
    private fun isLikelyRadio(label: String, url: String): Boolean {
        val text = normalize("$label $url")
        return listOf(
            "radio", "onda cero", "ondacero", "cadena ser", "cope", "europa fm",
            "kiss fm", "los40", "los 40", "rock fm", "esradio", "radiole", "canal fiesta"
        ).any { text.contains(it) } || text.contains(".mp3") || text.contains(".aac")
    }

    /**
     * Only radio entries are rewritten. A radio entry whose type is blank, starts with "01" or
     * contains "radio" becomes "01 Radio", so "Radio Nacional" turns into "01 Radio". Every other
     * value comes back as given, original case included.
     */
    private fun normalizeEmitter(emitter: String, isRadio: Boolean): String {
        val currentText = normalize(emitter)
        return if (isRadio && (currentText.isBlank() || currentText.startsWith("01") || currentText.contains("radio"))) {
            "01 Radio"
        } else {
            emitter
        }
    }
}
