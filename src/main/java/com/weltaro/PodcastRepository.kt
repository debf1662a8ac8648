/*
 * Stores podcast favorites, played episodes, favorite episodes and the last playback in one
 * SharedPreferences file, and fetches search results and RSS feeds over HTTP. Favorites are kept
 * as a JSON array string, while played and favorite episodes are string sets of audio URLs. Each
 * of these three has a server copy holding what the server last sent. pendingBackupJson diffs
 * local state against those copies, and the two replace methods set both sides to the received
 * values. backupJson and restoreBackup move a full snapshot instead, and restoring merges rather
 * than replaces.
 */
package com.weltaro

import android.content.Context
import android.util.Xml
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object PodcastRepository {
    /**
     * Every key lives in the one PREFS file; the server_ keys are written only by
     * replaceFromServer and replacePlaybackStateFromServer.
     */
    private const val PREFS = "weltaro_podcasts"; private const val KEY = "favorites"; private const val PLAYED = "played"
    private const val SERVER_KEY = "server_favorites"; private const val SERVER_PLAYED = "server_played"
    private const val EPISODE_FAVORITES = "episode_favorites"; private const val SERVER_EPISODE_FAVORITES = "server_episode_favorites"
    private const val PLAYBACK_PODCAST = "playback_podcast"; private const val PLAYBACK_URL = "playback_url"
    private const val PLAYBACK_TITLE = "playback_title"; private const val PLAYBACK_DATE = "playback_date"
    // The podcast directory's search address; the system property weltaro.podcast.search replaces it.
    private val SEARCH_URL: String = System.getProperty("weltaro.podcast.search") ?: "https://itunes.apple.com/search"
    /**
     * Any parse failure, including a single entry missing one of the four fields, yields an empty
     * list rather than the entries read so far.
     */
    fun favorites(context: Context): List<Podcast> = runCatching { val arr = JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]")); List(arr.length()) { val o = arr.getJSONObject(it); Podcast(o.getString("name"), o.getString("author"), o.getString("feed"), o.getString("artwork")) } }.getOrDefault(emptyList())
    /**
     * Podcasts are matched by feed URL only: a match is removed, otherwise the podcast is appended
     * at the end. The server snapshot is left alone, so the change later shows up in
     * pendingBackupJson.
     */
    fun toggle(context: Context, podcast: Podcast) { val items = favorites(context).toMutableList(); val index = items.indexOfFirst { it.feedUrl == podcast.feedUrl }; if (index >= 0) items.removeAt(index) else items.add(podcast); val arr = JSONArray(); items.forEach { arr.put(JSONObject().put("name", it.name).put("author", it.author).put("feed", it.feedUrl).put("artwork", it.artworkUrl)) }; context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply() }
    // Changes between the local state and the state last received from the server.
    fun pendingBackupJson(context: Context): JSONObject { val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); val serverFavorites = prefs.getStringSet(SERVER_KEY, emptySet()) ?: emptySet(); val localFavorites = favorites(context).map { it.feedUrl }.toSet(); val localPlayed = prefs.getStringSet(PLAYED, emptySet()) ?: emptySet(); val serverPlayed = prefs.getStringSet(SERVER_PLAYED, emptySet()) ?: emptySet(); val localEpisodes = prefs.getStringSet(EPISODE_FAVORITES, emptySet()) ?: emptySet(); val serverEpisodes = prefs.getStringSet(SERVER_EPISODE_FAVORITES, emptySet()) ?: emptySet(); return JSONObject().put("favorites_add", JSONArray().apply { favorites(context).filterNot { it.feedUrl in serverFavorites }.forEach { put(JSONObject().put("name", it.name).put("author", it.author).put("feed", it.feedUrl).put("artwork", it.artworkUrl)) } }).put("favorites_remove", JSONArray().apply { (serverFavorites - localFavorites).forEach(::put) }).put("played_add", JSONArray().apply { (localPlayed - serverPlayed).forEach(::put) }).put("played_remove", JSONArray().apply { (serverPlayed - localPlayed).forEach(::put) }).put("episode_favorites_add", JSONArray().apply { (localEpisodes - serverEpisodes).forEach(::put) }).put("episode_favorites_remove", JSONArray().apply { (serverEpisodes - localEpisodes).forEach(::put) }) }
    /**
     * The received array is stored unchanged as the local favorites, and its non-blank feed URLs
     * become the server snapshot. As a result, pendingBackupJson reports no favorite changes
     * afterwards, as long as every entry has all four fields.
     */
    fun replaceFromServer(context: Context, data: JSONArray) { val ids = mutableSetOf<String>(); for (i in 0 until data.length()) data.optJSONObject(i)?.optString("feed")?.takeIf { it.isNotBlank() }?.let(ids::add); context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, data.toString()).putStringSet(SERVER_KEY, ids).apply() }

    /**
     * A null array leaves that pair untouched. Otherwise the local and server sets both get the
     * same non-blank values, which clears any pending difference and discards local changes not
     * yet sent.
     */
    fun replacePlaybackStateFromServer(context: Context, playedData: JSONArray?, episodeFavoritesData: JSONArray?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        playedData?.let { data ->
            val ids = mutableSetOf<String>()
            for (i in 0 until data.length()) data.optString(i).takeIf { it.isNotBlank() }?.let(ids::add)
            editor.putStringSet(PLAYED, ids).putStringSet(SERVER_PLAYED, ids)
        }
        episodeFavoritesData?.let { data ->
            val ids = mutableSetOf<String>()
            for (i in 0 until data.length()) data.optString(i).takeIf { it.isNotBlank() }?.let(ids::add)
            editor.putStringSet(EPISODE_FAVORITES, ids).putStringSet(SERVER_EPISODE_FAVORITES, ids)
        }
        editor.apply()
    }

    /**
     * A blank query returns an empty list without making a request. At most 20 results are
     * requested, and results without a feedUrl are dropped. Network and JSON errors are not caught
     * here and reach the caller.
     */
    suspend fun search(query: String): List<Podcast> = withContext(Dispatchers.IO) { if (query.isBlank()) emptyList() else (URL("$SEARCH_URL?media=podcast&limit=20&term=${URLEncoder.encode(query.trim(), "UTF-8")}").openConnection() as HttpURLConnection).run { connectTimeout = 12_000; readTimeout = 12_000; requestMethod = "GET"; setRequestProperty("Accept", "application/json"); setRequestProperty("User-Agent", "WeltaRo/1.0 Android"); try { val results = JSONObject(inputStream.bufferedReader().use { it.readText() }).optJSONArray("results") ?: JSONArray(); List(results.length()) { val o = results.getJSONObject(it); Podcast(o.optString("collectionName", "Podcast"), o.optString("artistName", ""), o.optString("feedUrl"), o.optString("artworkUrl100", "")) }.filter { it.feedUrl.isNotBlank() } } finally { disconnect() } } }
    /**
     * Returns the url of the first enclosure in document order, without looking at dates.
     * return@withContext leaves the loop early, and the finally block still disconnects. Any
     * failure, or a feed with no usable enclosure, gives null.
     */
    suspend fun latestEpisode(feedUrl: String): String? = withContext(Dispatchers.IO) { runCatching { (URL(feedUrl).openConnection() as HttpURLConnection).run { connectTimeout = 12_000; readTimeout = 12_000; setRequestProperty("User-Agent", "WeltaRo/1.0 Android"); try { val parser = Xml.newPullParser(); parser.setInput(inputStream, null); var event = parser.eventType; while (event != XmlPullParser.END_DOCUMENT) { if (event == XmlPullParser.START_TAG && parser.name.equals("enclosure", true)) parser.getAttributeValue(null, "url")?.takeIf { it.isNotBlank() }?.let { return@withContext it }; event = parser.next() }; null } finally { disconnect() } } }.getOrNull() }

    /**
     * Parses the feed in one pass and adds an episode at each closing item tag. Any exception
     * discards everything parsed so far and returns an empty list.
     */
    suspend fun episodes(feedUrl: String, limit: Int = 10): List<PodcastEpisode> = withContext(Dispatchers.IO) {
        runCatching {
            (URL(feedUrl).openConnection() as HttpURLConnection).run {
                connectTimeout = 12_000; readTimeout = 12_000; setRequestProperty("User-Agent", "WeltaRo/1.0 Android")
                try {
                    val parser = Xml.newPullParser(); parser.setInput(inputStream, null)
                    // These hold the current item's values. Resetting them at each item start
                    // keeps the channel's own title, which comes before the items, from becoming
                    // the first episode's title.
                    val values = mutableListOf<PodcastEpisode>(); var title: String? = null; var date: String? = null; var audio: String? = null
                    var event = parser.eventType
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            // Only the first title and date within an item are kept, while a later
                            // enclosure overwrites an earlier one. nextText moves the parser to
                            // the element's end tag.
                            when (parser.name.lowercase()) { "item" -> { title = null; date = null; audio = null }; "title" -> if (title == null) title = parser.nextText(); "pubdate", "published", "updated" -> if (date == null) date = parser.nextText(); "enclosure" -> audio = parser.getAttributeValue(null, "url") }
                        }
                        // Items without audio are skipped. A missing title becomes Episodio, and a
                        // missing date becomes an empty string.
                        if (event == XmlPullParser.END_TAG && parser.name.equals("item", true)) { if (!audio.isNullOrBlank()) values += PodcastEpisode(title ?: "Episodio", audio!!, date.orEmpty()); title = null; date = null; audio = null }
                        event = parser.next()
                    }
                    // Unparseable dates map to Long.MIN_VALUE and sort last. Because limit is
                    // applied after sorting, 15 items with limit 10 leave the 10 newest dated
                    // ones.
                    values.sortedByDescending { parseDate(it.publishedAt)?.time ?: Long.MIN_VALUE }.take(limit)
                } finally { disconnect() }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Undated episodes go last in both directions, since they get MIN_VALUE when descending and
     * MAX_VALUE when ascending. The sort is stable, so undated episodes keep their input order.
     */
    fun sortEpisodes(episodes: List<PodcastEpisode>, newestFirst: Boolean): List<PodcastEpisode> = if (newestFirst) episodes.sortedByDescending { parseDate(it.publishedAt)?.time ?: Long.MIN_VALUE } else episodes.sortedBy { parseDate(it.publishedAt)?.time ?: Long.MAX_VALUE }

    /**
     * When no pattern parses, the raw string is returned unchanged.
     */
    fun formatPublishedAt(value: String): String = parseDate(value)?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(it) } ?: value

    /**
     * Patterns are tried in order and the first that parses wins. Locale.US is needed because RSS
     * day and month names are English. In the third pattern the trailing Z is read as UTC.
     */
    internal fun parseDate(value: String): Date? = listOf("EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssX").firstNotNullOfOrNull { pattern -> runCatching { SimpleDateFormat(pattern, Locale.US).parse(value) }.getOrNull() }

    fun isPlayed(context: Context, url: String): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(PLAYED, emptySet()).orEmpty().contains(url)

    /**
     * The set from getStringSet is copied before it is changed, because SharedPreferences does not
     * allow modifying that instance.
     */
    fun setPlayed(context: Context, url: String, played: Boolean) { val values = (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(PLAYED, emptySet()).orEmpty().toMutableSet()); if (played) values.add(url) else values.remove(url); context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(PLAYED, values).apply() }

    fun markPlayed(context: Context, url: String) = setPlayed(context, url, true)
    fun isEpisodeFavorite(context: Context, url: String): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(EPISODE_FAVORITES, emptySet()).orEmpty().contains(url)

    /**
     * add returns false when the URL is already present, which turns the call into a remove.
     */
    fun toggleEpisodeFavorite(context: Context, url: String) { val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); val values = prefs.getStringSet(EPISODE_FAVORITES, emptySet()).orEmpty().toMutableSet(); if (!values.add(url)) values.remove(url); prefs.edit().putStringSet(EPISODE_FAVORITES, values).apply() }

    fun savePlayback(context: Context, podcastName: String, episodeUrl: String, episodeTitle: String, publishedAt: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PLAYBACK_PODCAST, podcastName).putString(PLAYBACK_URL, episodeUrl)
            .putString(PLAYBACK_TITLE, episodeTitle).putString(PLAYBACK_DATE, publishedAt).apply()
    }

    fun playback(context: Context): PodcastPlayback? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank URL means no saved playback; the other fields fall back to defaults.
        val url = prefs.getString(PLAYBACK_URL, null)?.takeIf { it.isNotBlank() } ?: return null
        return PodcastPlayback(
            podcastName = prefs.getString(PLAYBACK_PODCAST, "Podcast").orEmpty(),
            episodeUrl = url,
            episodeTitle = prefs.getString(PLAYBACK_TITLE, "Episodio").orEmpty(),
            publishedAt = prefs.getString(PLAYBACK_DATE, "").orEmpty()
        )
    }

    /**
     * Builds a full snapshot with no diff against the server sets. The order of the set-based
     * arrays is not defined.
     */
    fun backupJson(context: Context): JSONObject {
        val favorites = JSONArray().apply {
            favorites(context).forEach {
                put(JSONObject().put("name", it.name).put("author", it.author).put("feed", it.feedUrl).put("artwork", it.artworkUrl))
            }
        }
        val played = JSONArray().apply {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(PLAYED, emptySet())
                .orEmpty().forEach(::put)
        }
        val episodes = JSONArray().apply {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(EPISODE_FAVORITES, emptySet()).orEmpty().forEach(::put)
        }
        return JSONObject()
            .put("favorites", favorites)
            .put("played", played)
            .put("episode_favorites", episodes)
    }

    /**
     * Merges the backup into local state: nothing local is removed and the server snapshots are
     * untouched, so restored items later appear as pending adds.
     */
    fun restoreBackup(context: Context, data: JSONObject) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Entries are keyed by feed URL. A backup entry with the same feed replaces the local one
        // in its existing position, and new feeds are appended.
        val favorites = favorites(context).associateBy { it.feedUrl }.toMutableMap()
        data.optJSONArray("favorites")?.let {
            for (i in 0 until it.length()) {
                val item = it.optJSONObject(i) ?: continue
                val feed = item.optString("feed")
                if (feed.isBlank()) continue
                favorites[feed] = Podcast(
                    name = item.optString("name"), author = item.optString("author"),
                    feedUrl = feed, artworkUrl = item.optString("artwork")
                )
            }
        }
        val favoritesJson = JSONArray().apply {
            favorites.values.forEach {
                put(JSONObject().put("name", it.name).put("author", it.author)
                    .put("feed", it.feedUrl).put("artwork", it.artworkUrl))
            }
        }
        // Played and favorite-episode URLs become the union of local and backup values, with blank
        // strings ignored.
        val played = prefs.getStringSet(PLAYED, emptySet()).orEmpty().toMutableSet()
        data.optJSONArray("played")?.let {
            for (i in 0 until it.length()) it.optString(i).takeIf(String::isNotBlank)?.let(played::add)
        }
        val episodes = prefs.getStringSet(EPISODE_FAVORITES, emptySet()).orEmpty().toMutableSet()
        data.optJSONArray("episode_favorites")?.let {
            for (i in 0 until it.length()) it.optString(i).takeIf(String::isNotBlank)?.let(episodes::add)
        }
        prefs.edit().putString(KEY, favoritesJson.toString()).putStringSet(PLAYED, played)
            .putStringSet(EPISODE_FAVORITES, episodes).apply()
    }
}
