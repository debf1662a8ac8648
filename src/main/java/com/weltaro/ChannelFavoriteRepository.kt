/*
 * Stores favorite channel ids in private SharedPreferences under a key scoped to the current
 * session identity, beside two companion sets: ids removed locally and not yet dropped by the
 * server, and the last list the server returned. toggle edits the favorite and removed sets, and
 * pendingForServer and removedForServer report what differs from the server. replaceFromServer
 * merges a server list back while keeping unsynced local additions and removals. migrateLegacyUrls
 * rewrites older URL entries to ids, and backupJson and restoreBackup move the favorite set to and
 * from JSON.
 */
package com.weltaro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ChannelFavoriteRepository {
    private const val PREFS = "weltaro_channel_favorites"
    private const val KEY = "channels"
    private const val REMOVED_KEY = "removed_channels"
    private const val SERVER_KEY = "server_channels"

    /**
     * Joins SessionIdentity.get, or "local" when that is null, with SessionIdentity.token, so each
     * identity and token pair has its own three sets.
     */
    private fun key(context: Context): String = "${SessionIdentity.get(context) ?: "local"}:${SessionIdentity.token(context)}"

    fun favorites(context: Context): Set<String> {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(key(context), emptySet())
            ?: emptySet()
    }

    /**
     * Zero and negative ids become an empty string, which contains rejects and toggle ignores.
     */
    private fun channelKey(channelId: Int): String = channelId.takeIf { it > 0 }?.toString().orEmpty()

    fun contains(favorites: Set<String>, channelId: Int): Boolean =
        channelKey(channelId).isNotEmpty() && favorites.contains(channelKey(channelId))

    fun isFavorite(context: Context, station: MediaStation): Boolean {
        return contains(favorites(context), station.channelId)
    }

    fun toggle(context: Context, station: MediaStation) {
        val id = channelKey(station.channelId)
        if (id.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val favorites = favorites(context).toMutableSet()
        // toMutableSet copies the stored set, so the stored set itself is never edited in place.
        val removed = (prefs.getStringSet("${key(context)}:$REMOVED_KEY", emptySet()) ?: emptySet()).toMutableSet()
        // Removing an id records it as a pending removal, and adding it back cancels that removal,
        // so replaceFromServer does not bring back an id the user just removed.
        if (favorites.contains(id)) {
            favorites.remove(id)
            removed.add(id)
        } else {
            favorites.add(id)
            removed.remove(id)
        }
        prefs.edit().putStringSet(key(context), favorites).putStringSet("${key(context)}:$REMOVED_KEY", removed).apply()
    }

    /**
     * Older entries held stream URLs. They are rewritten to channel ids by matching canonical
     * URLs against "url", where replaceRemote's cleaned list keeps the stream address, and "id" is
     * used when "channel_id" is absent.
     */
    fun migrateLegacyUrls(context: Context, channels: JSONArray) {
        val idByUrl = mutableMapOf<String, String>()
        for (index in 0 until channels.length()) {
            val channel = channels.optJSONObject(index) ?: continue
            val id = channel.optInt("channel_id", channel.optInt("id", 0)).takeIf { it > 0 }?.toString().orEmpty()
            val url = channel.optString("url").trim()
            if (id.isNotEmpty() && url.isNotEmpty()) idByUrl[canonicalUrl(url)] = id
        }
        if (idByUrl.isEmpty()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val baseKey = key(context)
        prefs.edit()
            .putStringSet(baseKey, migrate(idByUrl, prefs.getStringSet(baseKey, emptySet()) ?: emptySet()))
            .putStringSet("$baseKey:$SERVER_KEY", migrate(idByUrl, prefs.getStringSet("$baseKey:$SERVER_KEY", emptySet()) ?: emptySet()))
            .putStringSet("$baseKey:$REMOVED_KEY", migrate(idByUrl, prefs.getStringSet("$baseKey:$REMOVED_KEY", emptySet()) ?: emptySet()))
            .apply()
    }

    /**
     * Positive numbers are rewritten in plain form, so "007" becomes "7". Other values are looked
     * up as URLs, and a URL with no matching channel is dropped from the set.
     */
    private fun migrate(idByUrl: Map<String, String>, values: Set<String>): Set<String> = values.mapNotNull { value ->
        value.toIntOrNull()?.takeIf { it > 0 }?.toString() ?: idByUrl[canonicalUrl(value)]
    }.toSet()

    private fun canonicalUrl(url: String): String = url.trim().removeSuffix("/").lowercase(Locale.ROOT)
    fun removedForServer(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet("${key(context)}:$REMOVED_KEY", emptySet()) ?: emptySet()

    fun backupJson(context: Context): JSONObject = JSONObject()
        .put("channels", JSONArray(favorites(context).toList()))
    /**
     * Lists local favorites missing from the last server list, which are additions made since the
     * last sync.
     */
    fun pendingForServer(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return favorites(context) - (prefs.getStringSet("${key(context)}:$SERVER_KEY", emptySet()) ?: emptySet())
    }

    fun replaceFromServer(context: Context, data: JSONArray) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storageKey = key(context)
        val lastSynced = prefs.getStringSet("$storageKey:$SERVER_KEY", emptySet()) ?: emptySet()
        val current = prefs.getStringSet(storageKey, emptySet()) ?: emptySet()
        // Ids added locally since the last sync survive the merge even though the server list
        // lacks them.
        val localOnly = current - lastSynced
        val pendingRemovals = prefs.getStringSet("$storageKey:$REMOVED_KEY", emptySet()) ?: emptySet()
        val fromServer = mutableSetOf<String>()
        for (index in 0 until data.length()) {
            val value = data.optString(index)
            if (value.isNotBlank()) fromServer += value
        }
        // Example: favorites {1,2,3}, last server {1,2}, removed {4}, server now {1,4,5} gives
        // favorites {1,3,5}, removed {4}. Id 2 was synced and is gone from the server, so it is
        // dropped. Pending removals that the server no longer lists are cleared.
        val remainingRemovals = pendingRemovals intersect fromServer
        prefs.edit()
            .putStringSet(storageKey, (fromServer + localOnly) - remainingRemovals)
            .putStringSet("$storageKey:$SERVER_KEY", fromServer)
            .putStringSet("$storageKey:$REMOVED_KEY", remainingRemovals)
            .apply()
    }

    /**
     * Adds the backup's non-blank entries to the current favorites and removes nothing, so
     * restoring twice changes nothing. The removed and server sets are left as they are.
     */
    fun restoreBackup(context: Context, data: JSONObject) {
        val favorites = favorites(context).toMutableSet()
        val channels = data.optJSONArray("channels")
        if (channels != null) for (index in 0 until channels.length()) {
            channels.optString(index).takeIf { it.isNotBlank() }?.let(favorites::add)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(key(context), favorites).apply()
    }

}
