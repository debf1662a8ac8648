/*
 * Drives MainActivity against the local sync server to check channel sync, the admin-only channel,
 * merging of channel favorites, and the hand-off between the grid player and the embedded view. It
 * also calls TvChannelRepository and ChannelFavoriteRepository directly to check their parsing and
 * URL rules.
 */
package com.weltaro

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChannelTest : AppTest() {
    private val luis = "611333444"

    /**
     * Finds the clickable channel button by its label and clicks the star that renderChannels puts
     * next to it in the same row.
     */
    private fun Activity.star(channel: String) =
        (views().first { it is TextView && it.text == channel && it.isClickable }.parent as android.view.ViewGroup).getChildAt(1).performClick()

    private fun syncChannels(activity: Activity) {
        activity.click("Sincronizar canales")
        // work shows this message only after renderAll, so the channel list on screen is already
        // rebuilt.
        waitFor { activity.screen().contains("Canales sincronizados") }
    }

    @Test
    fun channelsAreSyncedAndListedInOrderWithCctvForAdminsOnly() {
        SessionIdentity.save(app, luis)
        syncChannels(launch())
        assertEquals(listOf("Radio Clásica", "RT en Español", "Canal Uno", "La Séptima"), TvChannelRepository.load(app).map { it.label })
        // Saving the other phone and syncing again makes the server report an admin, which adds
        // one channel to the list.
        SessionIdentity.save(app, "600111222")
        val admin = launch()
        syncChannels(admin)
        assertTrue(SessionIdentity.isAdmin(app))
        assertEquals(listOf("Radio Clásica", "CCTV Español", "RT en Español", "Canal Uno", "La Séptima"), TvChannelRepository.load(app).map { it.label })
        assertTrue(admin.screen().contains("CCTV Español"))
    }

    @Test
    fun favouritesSurviveASyncAndALocalRemovalReachesTheServer() {
        // The token on the server matches the saved login, so the sync done at startup is
        // authenticated and brings back the server's favorite.
        server.phone(luis).token = "t-luis"
        SessionIdentity.saveLogin(app, luis, "t-luis", false)
        val activity = launch()
        waitFor("the start's sync") { ChannelFavoriteRepository.favorites(app) == setOf("4") && activity.screen().contains("Radio Clásica") }
        activity.star("Canal Uno")
        activity.star("Radio Clásica")
        // Starring one channel and unstarring the already favorite one leaves only id 1 after the
        // sync, so the local change wins over the server copy.
        syncChannels(activity)
        assertEquals(setOf("1"), ChannelFavoriteRepository.favorites(app))
        assertTrue(activity.screen().contains("Canal Uno\n★\nLa Séptima\n☆"))
        // A fresh launch syncs again, and that is what carries the local removal to the server.
        launch()
        waitFor("the removal on the server") { server.phone(luis).channelFavorites == setOf("1") }
    }

    @Test
    fun aChannelPlaysOnTheGridPlayerOrInItsYouTubeViewAndLeavingReleasesThem() {
        SessionIdentity.save(app, luis)
        // The controller is kept so the test can run the lifecycle all the way to destroy at the
        // end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        syncChannels(activity)
        activity.click("RT en Español")
        val item = activity.gridPlayer.currentMediaItem!!
        assertEquals("https://rt-esp.rttv.com/live/rtesp/playlist.m3u8", item.localConfiguration!!.uri.toString())
        assertEquals("RT en Español", item.mediaMetadata.title)
        assertTrue(activity.gridPlayer.playWhenReady)
        assertEquals(activity.gridPlayer, activity.mediaSession!!.player)
        assertEquals(activity.gridPlayer, activity.mediaNotification!!.player)
        // The first play starts the keep-alive service.
        assertEquals(MediaKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // This channel maps to an embed address, so a WebView appears and the grid player stops
        // playing.
        activity.click("La Séptima")
        val webView = activity.views().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("https://www.youtube.com/embed/ErraEILevPE"))
        assertFalse(activity.gridPlayer.playWhenReady)
        activity.click("Canal Uno")
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertTrue(activity.views().none { it is WebView })

        val session = activity.mediaSession!!
        val notification = activity.mediaNotification!!
        // Destroying the activity must leave the grid player idle and empty, detach the session
        // and notification, and stop the keep-alive service.
        controller.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, activity.gridPlayer.playbackState)
        assertNull(activity.gridPlayer.currentMediaItem)
        assertNull(session.player)
        assertNull(notification.player)
        assertEquals(MediaKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun legacyFavouriteUrlsBecomeChannelIdsWhenChannelsArrive() {
        // A favorite URL that differs from the stream only in case and a trailing slash becomes id
        // 1, the number with leading zeros becomes 7, and an unknown URL is dropped.
        ChannelFavoriteRepository.replaceFromServer(app, JSONArray(listOf("HTTPS://tv.example/uno/live.m3u8/", "007", "https://gone.example/x")))
        TvChannelRepository.replaceRemote(app, JSONArray().put(JSONObject().put("id", 1).put("label", "Canal Uno").put("stream_url", "https://tv.example/uno/live.m3u8")))
        assertEquals(setOf("1", "7"), ChannelFavoriteRepository.favorites(app))
    }

    @Test
    fun replaceRemoteKeepsOnlyChannelsWithAnIdALabelAndAStreamAddress() {
        val channel = { id: Int, label: String, url: String -> JSONObject().put("channel_id", id).put("label", label).put("stream_url", url) }
        // The entry without an id, the one with a blank label, the ftp address and the non-object
        // are rejected. The two that remain come back sorted, and only the audio stream gets a
        // radio emitter type.
        TvChannelRepository.replaceRemote(app, JSONArray().put(channel(0, "Sin id", "https://a.example")).put(channel(2, " ", "https://b.example"))
            .put(channel(3, "Ftp", "ftp://c.example")).put("no es objeto").put(channel(4, "Pluto", "pluto://d")).put(channel(5, "Onda", "https://e.example/onda.aac")))
        assertEquals(listOf("Onda" to "01 Radio", "Pluto" to ""), TvChannelRepository.load(app).map { it.label to it.emitterType })
    }

    @Test
    fun onlyTheKnownPagesMapToTheEmbedAndOnlyTheLivePathIsRewritten() {
        // Case, query and fragment variants of the known pages all map to the embed, while other
        // paths on the same hosts do not. Only the exact live page is rewritten; a longer path
        // comes back unchanged, leading space included.
        val embed = "https://www.youtube.com/embed/ErraEILevPE?autoplay=1&playsinline=1&rel=0&enablejsapi=1"
        listOf("https://laseptima.com", "http://LASEPTIMA.com/?x=1", "https://player.tdtchannels.com/television/LaS%C3%A9ptima",
            "https://www.youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live#t").forEach { assertEquals(it, embed, TvChannelRepository.youtubeLiveEmbedUrl(it)) }
        listOf("https://laseptima.com/programas", "https://youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A").forEach { assertNull(it, TvChannelRepository.youtubeLiveEmbedUrl(it)) }
        assertEquals("https://rt-esp.rttv.com/live/rtesp/playlist.m3u8", TvChannelRepository.playbackUrl(" https://actualidad-rt.com/en_vivo?hd"))
        assertEquals(" https://actualidad-rt.com/en_vivo_extra", TvChannelRepository.playbackUrl(" https://actualidad-rt.com/en_vivo_extra"))
    }
}
