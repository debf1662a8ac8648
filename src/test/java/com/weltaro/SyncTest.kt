/*
 * Robolectric tests of the account and sync features: sign-in, preferences downloaded at sign-in
 * and uploaded at the next start, location sharing, phone normalisation, merging channel
 * favourites and reporting HTTP errors. Local state is read through SessionIdentity and the
 * repositories. Server state is read through `server.phone(...)`, the server's record for each
 * phone.
 */
package com.weltaro

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    private val luis = "611333444"
    private val feed get() = server.baseUrl + "feeds/ciencia.xml"

    @Test
    fun signInRefusesAWrongPasswordWithTheServersTextAndAcceptsTheRightOne() {
        val activity = launch()
        activity.type("Usuario", "luis")
        activity.type("Contraseña", "pino")
        activity.click("Entrar")
        // The wrong password is refused with the server's own message, and no session is kept.
        waitFor { activity.screen().contains("Usuario o contraseña incorrectos") }
        assertFalse(SessionIdentity.isAuthenticated(app))
        activity.type("Contraseña", "pino-3")
        activity.click("Entrar")
        waitFor { activity.screen().contains("Sesión iniciada: $luis") }
        assertTrue(SessionIdentity.isAuthenticated(app))
        assertFalse(SessionIdentity.isAdmin(app))
        // The user "luis" signs in as phone 611333444 and stores the token the server holds for
        // that phone.
        assertEquals(server.phone(luis).token, SessionIdentity.token(app))
        assertEquals(luis, activity.field("Teléfono"))
    }

    @Test
    fun preferencesComeDownAtSignInAndPendingChangesGoUpAtTheNextStart() {
        // A played mark is seeded on the server before sign-in, to check that it comes down.
        server.phone(luis).played += "https://audio.example/ciencia/1.mp3"
        val activity = launch()
        activity.type("Usuario", "luis")
        activity.type("Contraseña", "pino-3")
        activity.click("Entrar")
        waitFor { activity.screen().contains("Sesión iniciada") }
        // The weight, the channel favourite "4" and the played mark all come from the server's
        // record at sign-in.
        assertEquals(72.5, ExerciseProfileRepository.get(app)!!.weightKg, 0.0)
        assertEquals("72.5", activity.field("Peso (kg)"))
        assertEquals(setOf("4"), ChannelFavoriteRepository.favorites(app))
        assertTrue(PodcastRepository.isPlayed(app, "https://audio.example/ciencia/1.mp3"))
        assertTrue(activity.screen().contains("Radio Clásica"))

        PodcastRepository.toggle(app, Podcast("Ciencia de bolsillo", "Radio Saber", feed, ""))
        // Channel 4 is already a favourite, so this toggle removes it and queues the removal for
        // the server.
        ChannelFavoriteRepository.toggle(app, TvChannelRepository.load(app).first { it.channelId == 4 })
        // A second launch is the "next start" that should upload the pending changes.
        launch()
        // Passes once the server has counted an open, has dropped the channel favourite, and
        // nothing is left to remove locally.
        waitFor("the start's sync") { server.phone(luis).opens >= 1 && server.phone(luis).channelFavorites.isEmpty() && ChannelFavoriteRepository.removedForServer(app).isEmpty() }
        // The server keys podcast favourites by feed URL.
        assertEquals(listOf(feed), server.phone(luis).podcastFavorites.keys.toList())
    }

    @Test
    fun locationSharingSendsEachFixOnceThePhoneIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        // The number is entered with +34 and spaces, but the server record below is under
        // 633444555, so it is stored normalised.
        activity.type("Teléfono", "+34 633 444 555")
        activity.click("Guardar teléfono")
        runServices()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.42; longitude = -3.70; accuracy = 8f; time = 1_790_000_000_000L }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor("the location upload") { server.phone("633444555").locations.size == 1 }
        // The server's location field for longitude is named "longitud".
        assertEquals(-3.70, server.phone("633444555").locations[0].getDouble("longitud"), 1e-9)
    }

    @Test
    fun savingAPhoneNormalisesItAndDropsTheTokenOnlyWhenTheNumberChanges() {
        SessionIdentity.save(app, " 0034 600 112 233")
        val token = SessionIdentity.token(app)
        // The same number in another form keeps the token.
        SessionIdentity.save(app, "+34600112233")
        assertEquals(token, SessionIdentity.token(app))
        SessionIdentity.save(app, "611 000 000")
        assertEquals("611000000", SessionIdentity.get(app))
        // A different number is stored normalised and gets a new token.
        assertNotEquals(token, SessionIdentity.token(app))
    }

    @Test
    fun serverFavouritesMergeWithLocalAdditionsAndKeepPendingRemovals() {
        // The station's last argument is the id used as the favourite.
        val station = { id: Int -> MediaStation("Canal $id", "https://tv.example/$id", false, "TV", 0, id) }
        ChannelFavoriteRepository.replaceFromServer(app, JSONArray(listOf("1", "2")))
        // "1" is already a favourite from the server, so this removes it.
        ChannelFavoriteRepository.toggle(app, station(1))
        ChannelFavoriteRepository.toggle(app, station(3))
        // Result for server list 1, 2, 4: "1" stays out because its removal is pending, "3" stays
        // as a pending addition, and the server's new "4" is added.
        ChannelFavoriteRepository.replaceFromServer(app, JSONArray(listOf("1", "2", "4")))
        assertEquals(setOf("2", "3", "4"), ChannelFavoriteRepository.favorites(app))
        assertEquals(setOf("1"), ChannelFavoriteRepository.removedForServer(app))
        assertEquals(setOf("3"), ChannelFavoriteRepository.pendingForServer(app))
    }

    @Test
    fun anHttpErrorIsKeptInLastErrorAndShown() {
        // The server's token no longer matches the one the app gets for this phone, which makes
        // the server reply 403.
        server.phone(luis).token = "de-otro-movil"
        SessionIdentity.save(app, luis)
        val activity = launch()
        activity.click("Sincronizar canales")
        waitFor { activity.screen().contains("canales: HTTP 403") }
        // The error is prefixed with the part that failed, here "canales".
        assertEquals("canales: HTTP 403", SessionSyncClient.lastError)
    }
}
