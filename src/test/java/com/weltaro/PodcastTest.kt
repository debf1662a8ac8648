/*
 * Robolectric tests drive the podcast screen through its visible labels. They cover directory
 * search and favouriting, the episode list's order, played and favourite marks, playback that
 * moves on to the next episode, syncs it to the server and resumes after a relaunch, feed parsing,
 * date handling in a fixed zone, and merging a restored backup. State is checked through
 * PodcastRepository calls on `app` and through the per-phone records and request log of the
 * `server` the tests share. The `ciencia` podcast points its feed at that server.
 */
package com.weltaro

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PodcastTest : AppTest() {
    private val phone = "655777888"
    /**
     * A getter, so each use builds a new Podcast from the current `server.baseUrl`. Podcast has
     * `copy`, so it is a data class and `assertEquals` compares it by its fields.
     */
    private val ciencia get() = Podcast("Ciencia de bolsillo", "Radio Saber", server.baseUrl + "feeds/ciencia.xml", "")
    private val adn = "https://audio.example/ciencia/1.mp3"
    private val agujeros = "https://audio.example/ciencia/2.mp3"

    /**
     * Returns the played URLs in the fixed order agujeros, adn, so the assertions check which
     * episodes are marked, not the order in which they were marked.
     */
    private fun played() = listOf(agujeros, adn).filter { PodcastRepository.isPlayed(app, it) }

    @Test
    fun aSearchListsTheDirectorysPodcastsAndMarksAFavouriteButABlankOneAsksNothing() {
        val activity = launch()
        // The query is upper-case and ends with a space, yet the match below is expected, so the
        // search must tolerate both.
        activity.type("Buscar podcast", "CIENCIA ")
        activity.click("Buscar")
        waitFor { activity.screen().contains("Ciencia de bolsillo · Radio Saber") }
        // The directory's podcast with no feed is expected to be left out of the results.
        assertFalse(activity.screen().contains("Ciencia sin feed"))
        activity.click("☆")
        assertEquals(listOf(ciencia), PodcastRepository.favorites(app))
        // Starring puts the podcast in the Favoritos section with a "Último" button and a filled
        // star.
        assertTrue(activity.screen().contains("Favoritos\nCiencia de bolsillo\nÚltimo\n★"))
        activity.type("Buscar podcast", " ")
        activity.click("Buscar")
        waitFor { !activity.screen().contains("Radio Saber") }
        // Over the whole test the server sees exactly one `/search` request, so a blank query
        // clears the list without asking the directory.
        assertEquals(listOf("/search"), server.requests.filter { it == "/search" })
    }

    @Test
    fun episodesListNewestOrOldestFirstAndTheLatestPlays() {
        // Favouriting before launch makes the podcast show on the first screen.
        PodcastRepository.toggle(app, ciencia)
        val activity = launch()
        activity.click("Ciencia de bolsillo")
        waitFor { activity.screen().contains("El ADN") }
        // Agujeros negros is listed above El ADN at first; the order toggle at 54 reverses this.
        assertTrue(activity.screen().indexOf("Agujeros negros ·") < activity.screen().indexOf("El ADN ·"))
        // The feed item with no audio is expected to be dropped from the list.
        assertFalse(activity.screen().contains("Avance sin audio"))
        // Index 1 picks the second row's button; the asserts below show that this row is El ADN.
        activity.click("Marcar escuchado", 1)
        activity.click("♡", 1)
        assertEquals(listOf(adn), played())
        assertTrue(PodcastRepository.isEpisodeFavorite(app, adn) && activity.screen().contains("✓ El ADN"))
        activity.click("Más recientes primero")
        assertTrue(activity.screen().indexOf("Agujeros negros ·") > activity.screen().indexOf("El ADN ·"))
        activity.click("Último")
        // "Último" is expected to play the Agujeros negros episode. The wait is needed because the
        // player gets its item asynchronously.
        waitFor { activity.podcastPlayer.currentMediaItem?.localConfiguration?.uri.toString() == agujeros }
    }

    @Test
    fun episodesPlayThroughAreMarkedPlayedSyncedAndResumeAfterARestart() {
        // A saved phone is what lets playback marks sync to `server.phone(phone)`.
        SessionIdentity.save(app, phone)
        PodcastRepository.toggle(app, ciencia)
        val activity = launch()
        activity.click("Ciencia de bolsillo")
        waitFor { activity.screen().contains("El ADN") }
        // "Escuchar" starts the first listed episode, and the saved playback record names it at
        // once.
        activity.click("Escuchar")
        assertEquals(agujeros, PodcastRepository.playback(app)!!.episodeUrl)
        assertTrue(activity.screen().contains("Sonando: Ciencia de bolsillo · Agujeros negros"))
        // After ExoPlayer.ITEM_MILLIS of looper time the current item counts as ended: it is
        // marked played and the playback record moves on to El ADN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ExoPlayer.ITEM_MILLIS))
        assertEquals(listOf(agujeros), played())
        assertEquals("El ADN", PodcastRepository.playback(app)!!.episodeTitle)
        // The sync writes the server's played list back here; the next episode must end after that.
        waitFor("the first sync") { server.phone(phone).played == setOf(agujeros) && PodcastRepository.pendingBackupJson(app).getJSONArray("played_add").length() == 0 }
        // The second episode is allowed to end only once the first sync has emptied `played_add`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ExoPlayer.ITEM_MILLIS))
        assertEquals(listOf(agujeros, adn), played())
        assertTrue(activity.screen().contains("✓ El ADN"))
        waitFor("the second sync") { server.phone(phone).played == setOf(agujeros, adn) }

        // A second launch acts as a restart. The persisted playback record yields "Continuar: El
        // ADN", which loads that episode and sets it to play.
        val restarted = launch()
        restarted.click("Continuar: El ADN")
        assertEquals(adn, restarted.podcastPlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(restarted.podcastPlayer.playWhenReady)
    }

    @Test
    fun aFeedKeepsDatedItemsFirstAndGivesUntitledOnesADefaultTitle() {
        // `episodes` is a suspend function, hence `runBlocking`.
        val episodes = runBlocking { PodcastRepository.episodes(server.baseUrl + "feeds/aventura.xml") }
        // The dated item keeps its raw date string. The item with no title and no date gets
        // "Episodio" and an empty `publishedAt`.
        assertEquals(listOf("La isla" to "Tue, 01 Dec 2026 10:30:00 +0100", "Episodio" to ""), episodes.map { it.title to it.publishedAt })
        // Even with oldest first, the dated item stays ahead of the undated one.
        assertEquals(listOf("La isla", "Episodio"), PodcastRepository.sortEpisodes(episodes, newestFirst = false).map { it.title })
        // A feed with no usable items yields an empty list, not an exception.
        assertEquals(emptyList<PodcastEpisode>(), runBlocking { PodcastRepository.episodes(server.baseUrl + "feeds/nada.xml") })
    }

    @Test
    fun datesAreReadInTheirOwnZoneAndShownInTheDevicesOne() {
        // The default zone is process-wide, so it is saved here and restored in `finally` to keep
        // other tests unaffected.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
        try {
            assertEquals(Instant.parse("2026-10-26T08:00:00Z").toEpochMilli(), PodcastRepository.parseDate("2026-10-26T08:00:00Z")!!.time)
            // A date without seconds and with an offset: 10:30 at +0100 is 09:30 UTC.
            assertEquals(Instant.parse("2026-12-01T09:30:00Z").toEpochMilli(), PodcastRepository.parseDate("Tue, 01 Dec 2026 10:30 +0100")!!.time)
            // 26 Oct 2026 is the day after summer time ends, so Madrid is UTC+1 and 08:00Z is
            // shown as 09:00.
            assertEquals("26/10/2026 09:00", PodcastRepository.formatPublishedAt("2026-10-26T08:00:00Z"))
            // Text that is not a date comes back unchanged.
            assertEquals("la semana pasada", PodcastRepository.formatPublishedAt("la semana pasada"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aRestoredBackupMergesWithLocalPodcastsAndStaysPendingForTheServer() {
        // A local favourite with the same feed URL but an older name, plus a local played mark.
        PodcastRepository.toggle(app, ciencia.copy(name = "Nombre viejo"))
        PodcastRepository.markPlayed(app, agujeros)
        PodcastRepository.restoreBackup(app, JSONObject()
            .put("favorites", JSONArray().put(JSONObject().put("name", "Ciencia de bolsillo").put("feed", ciencia.feedUrl)).put(JSONObject().put("name", "Sin feed")))
            .put("played", JSONArray().put(adn)).put("episode_favorites", JSONArray().put(adn)))
        // For the shared feed, the backup's name replaces the local one, and the backup entry with
        // no feed is dropped.
        assertEquals(listOf("Ciencia de bolsillo"), PodcastRepository.favorites(app).map { it.name })
        // Played marks are merged as a union of the local and the restored ones.
        assertEquals(listOf(agujeros, adn), played())
        assertTrue(PodcastRepository.isEpisodeFavorite(app, adn))
        val pending = PodcastRepository.pendingBackupJson(app)
        // The merged data stays queued for upload: one favourite and both played URLs.
        assertEquals(1, pending.getJSONArray("favorites_add").length())
        assertEquals(2, pending.getJSONArray("played_add").length())
    }
}
