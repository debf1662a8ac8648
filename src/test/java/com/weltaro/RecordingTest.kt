/*
 * Robolectric tests of GPS workout recording and of what is built on it: saved sessions, calorie
 * estimates, HTML and backup exports, and the time and pace formatters. Location fixes are fed
 * through the LocationManager shadow. Time passes by idling the main looper. Results are read from
 * TrackerStore's live snapshot, from the recovery mirror in TrackingRecoveryRepository, from
 * SessionRepository and from the server's per-phone sessions.
 */
package com.weltaro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class RecordingTest : AppTest() {
    private val phone = "644555666"
    /**
     * For example, `fix(500.0, …)` sets the latitude to 40 + 500/111035 ≈ 40.0045, about 500 m
     * north of the start.
     */
    private val metre = 1 / 111_035.0 // degrees of latitude near 40° N

    private fun fix(north: Double, altitude: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.0 + north * metre; longitude = -3.7; this.altitude = altitude; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        )
        // Idling delivers the simulated fix to listeners on the main looper before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves Robolectric's clock forward and runs the main-looper tasks that fall due, which is how
     * elapsed recording time passes.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Recording buttons are followed by `runServices`, so whatever the click hands to a service
     * has run before the next step.
     */
    private fun Activity.press(text: String) { click(text); runServices() }

    @Test
    fun aWalkWithAPauseIsSavedWithItsMovingTimeDistanceAndCaloriesAndUploaded() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        SessionIdentity.save(app, phone)
        ExerciseProfileRepository.save(app, ExerciseProfile(70.0, 175.0, "1990-01-01", "female"))
        val activity = launch()
        // Trace of the test: moving 0→100 m in 60 s, then a pause of 120 s with a fix at 500 m,
        // then moving 60 s to 200 m. This gives 120 s of moving time and 200 m, because the 500 m
        // fix taken while paused counts neither for distance nor as the base after resuming.
        activity.press("Iniciar")
        fix(0.0, 600.0)
        advance(60)
        fix(100.0, 620.0)
        activity.press("Pausar")
        assertEquals(TrackingStatus.PAUSED, TrackingRecoveryRepository.read(app)!!.status)
        advance(120)
        fix(500.0, 600.0)
        activity.press("Reanudar")
        advance(60)
        fix(200.0, 640.0)
        // 0.20 km in 2 minutes is 6.0 km/h, which is a pace of 10:00 min/km.
        assertTrue(activity.screen(), activity.screen().contains("Grabando · Caminar · 00:02:00 · 0.20 km · 6.0 km/h · 10:00 min/km"))
        activity.press("Parar")

        val session = SessionRepository.read(app).single()
        assertEquals(120_000L, session.elapsedMillis)
        assertEquals(200.0, session.distanceMeters, 1.0)
        // The fix taken while paused, at 600 m altitude, is not in the route's altitudes.
        assertEquals(listOf(600.0, 620.0, 640.0), session.routeAltitudes)
        assertNotNull(session.caloriesKcal)
        // Stopping clears the recovery mirror and returns the tracker to IDLE.
        assertNull(TrackingRecoveryRepository.read(app))
        assertEquals(TrackingStatus.IDLE, TrackerStore.snapshot.value.status)
        waitFor("the upload") { server.phone(phone).sessions.size == 1 }
        // 120 000 ms is sent as the string "120".
        assertEquals("120", server.phone(phone).sessions.values.single().getString("elapsed_seconds"))
    }

    @Test
    fun aRecordingBroughtBackAfterARestartResumesAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A mirrored BIKE recording: 600 s, 3 000 m, with its last route point at (40.0, -3.7).
        TrackingRecoveryRepository.save(app, TrackingSnapshot(TrackingStatus.TRACKING, Sport.BIKE, startedAt = 1_000L, elapsedMillis = 600_000L, distanceMeters = 3_000.0, route = listOf(40.0 to -3.7)))
        val activity = launch()
        activity.press("Reanudar")
        advance(30)
        fix(300.0, 600.0)
        // 600 s stored plus 30 s after resuming.
        assertEquals(630_000L, TrackerStore.snapshot.value.elapsedMillis)
        activity.press("Parar")
        val session = SessionRepository.read(app).single()
        assertEquals(Sport.BIKE, session.sport)
        // The new fix is 300 m north of the stored last point, so 3 000 + 300 m.
        assertEquals(3_300.0, session.distanceMeters, 1.0)
        assertEquals(630_000L, session.elapsedMillis)
    }

    @Test
    fun savingAProfileFillsMissingCaloriesAndABadFieldSavesNothing() {
        // The session is saved while there is no profile, so it has no calories until a profile is
        // saved.
        SessionRepository.save(app, TrackingSnapshot(sport = Sport.WALK, startedAt = 5_000L, elapsedMillis = 1_800_000L, distanceMeters = 2_500.0, speedKmh = 5.0))
        val activity = launch()
        // A weight that is not a number makes the whole profile invalid, and nothing is stored.
        activity.type("Peso (kg)", "setenta")
        activity.type("Altura (cm)", "170")
        activity.type("Nacimiento (AAAA-MM-DD)", "1985-06-30")
        activity.click("Otro")
        activity.click("Guardar perfil")
        waitFor { activity.screen().contains("Perfil no válido") }
        assertNull(ExerciseProfileRepository.get(app))
        activity.type("Peso (kg)", "70")
        activity.click("Guardar perfil")
        waitFor { activity.screen().contains("Perfil guardado") }
        val calories = SessionRepository.read(app).single().caloriesKcal!!
        assertTrue(activity.screen().contains("$calories kcal"))
    }

    @Test
    fun deletingASessionRemovesItHereAndOnTheServer() {
        SessionIdentity.save(app, phone)
        SessionRepository.save(app, TrackingSnapshot(sport = Sport.RUN, startedAt = 1_790_000_123_456L, elapsedMillis = 900_000L, distanceMeters = 3_000.0, speedKmh = 12.0))
        // The session is put on the server first, so the delete below has something to remove
        // there.
        assertTrue(SessionSyncClient.sync(app, SessionRepository.read(app).single()))
        val activity = launch()
        activity.click("Borrar")
        waitFor("the server's delete") { server.phone(phone).sessions.isEmpty() }
        assertEquals(emptyList<SessionRecord>(), SessionRepository.read(app))
    }

    /**
     * Clicks an export button, takes the intent wrapped in the chooser, and reads the shared file
     * back through the app's FileProvider authority. The URI is in `data` or, failing that, in
     * EXTRA_STREAM.
     */
    private fun sharedFile(activity: Activity, button: String): String {
        activity.click(button)
        val shared = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.data ?: shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("com.weltaro.fileprovider", uri.authority)
        return app.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
    }

    @Test
    fun theHtmlExportHoldsEverySession() {
        SessionRepository.save(app, TrackingSnapshot(sport = Sport.RUN, startedAt = 1_000L, elapsedMillis = 900_000L, distanceMeters = 3_000.0))
        SessionRepository.save(app, TrackingSnapshot(sport = Sport.BIKE, startedAt = 2_000L, elapsedMillis = 1_200_000L, distanceMeters = 8_000.0))
        val html = sharedFile(launch(), "Exportar HTML")
        assertTrue(html.contains("<h2>Correr</h2>") && html.contains("<h2>Bici</h2>"))
        // The bike session's 1 200 000 ms is 20 minutes of moving time.
        assertTrue(html.contains("Movimiento: 00:20:00"))
    }

    @Test
    fun aBackupRestoresSessionsPodcastsAndChannelFavouritesIntoACleanAppOnce() {
        SessionRepository.save(app, TrackingSnapshot(sport = Sport.RUN, startedAt = 1_000L, elapsedMillis = 900_000L, distanceMeters = 3_000.0))
        PodcastRepository.toggle(app, Podcast("Ciencia de bolsillo", "Radio Saber", "https://feeds.example/ciencia.xml", ""))
        ChannelFavoriteRepository.toggle(app, MediaStation("Canal Uno", "https://tv.example/uno", false, "TV", 1, 1))
        val backup = sharedFile(launch(), "Exportar copia")

        // Clearing these four preference files stands for a freshly installed app.
        listOf("weltaro_sessions", "weltaro_podcasts", "weltaro_channel_favorites", "weltaro_sync").forEach {
            app.getSharedPreferences(it, 0).edit().clear().commit()
        }
        // The backup is written under the cache directory, so `getUriForFile` can find a
        // configured root for it.
        val file = File(app.cacheDir, "copia.json").apply { writeText(backup) }
        val activity = launch()
        // The same file is imported twice. The first round reports 1 session and the second 0, so
        // a session already present is not added again.
        repeat(2) { round ->
            activity.click("Importar copia")
            val picker = started(Intent.ACTION_OPEN_DOCUMENT)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(androidx.core.content.FileProvider.getUriForFile(app, "com.weltaro.fileprovider", file)))
            waitFor(activity.screen()) { activity.screen().contains("Sesiones importadas: ${1 - round}") }
        }
        assertEquals(listOf(1_000L), SessionRepository.read(app).map { it.startedAt })
        assertEquals("Ciencia de bolsillo", PodcastRepository.favorites(app).single().name)
        // Channel favourites come back as id strings.
        assertEquals(setOf("1"), ChannelFavoriteRepository.favorites(app))
    }

    @Test
    fun caloriesChangeBandAtEachThresholdAndCountOnlyReliableAscent() {
        // Every estimate below covers one hour (3 600 000 ms) for the same profile.
        val profile = ExerciseProfile(100.0, 180.0, "1980-01-01", "male")
        fun kcal(sport: Sport, speed: Double, altitudes: List<Double?> = emptyList()) =
            ExerciseCalorieEstimator.estimate(profile, sport, 3_600_000L, speed, altitudes)!!
        assertTrue(kcal(Sport.RUN, 8.0) > kcal(Sport.RUN, 7.99))
        // 8.0 and 9.69 km/h fall in the same band, and 7.99 falls in the one below.
        assertEquals(kcal(Sport.RUN, 8.0), kcal(Sport.RUN, 9.69))
        val flat = kcal(Sport.BIKE, 20.0)
        // Altitude swings of 4 m add nothing to the flat estimate.
        assertEquals(flat, kcal(Sport.BIKE, 20.0, listOf(100.0, 104.0, 100.0, 104.0)))
        // Larger rises, with a null altitude among them, add 6 to 7 kcal.
        assertTrue(kcal(Sport.BIKE, 20.0, listOf(100.0, null, 107.0, 104.0, 110.0)) - flat in 6..7)
        // With no profile there is no estimate.
        assertNull(ExerciseCalorieEstimator.estimate(null, Sport.WALK, 3_600_000L, 5.0, emptyList()))
    }

    @Test
    fun durationsAndPacesAreFormatted() {
        // 3 725 000 ms is 1 h 2 min 5 s.
        assertEquals("01:02:05", formatDuration(3_725_000L))
        // 93 600 000 ms is 26 h; hours do not wrap at 24.
        assertEquals("26:00:00", formatDuration(93_600_000L))
        // 1 500 000 ms over 5 km is 300 s per km, so 5:00.
        assertEquals("5:00 min/km", formatPace(5_000.0, 1_500_000L))
        // Half a metre is too short a distance for a pace, so a dash is shown.
        assertEquals("— min/km", formatPace(0.5, 60_000L))
    }

    @Test
    fun theRecoveryMirrorReadsABadValueAsNothingAndKeepsAltitudesAligned() {
        val prefs = app.getSharedPreferences("weltaro_active_tracking", 0)
        // Text that is not JSON reads as no recording.
        prefs.edit().putString("snapshot", "{no es json").commit()
        assertNull(TrackingRecoveryRepository.read(app))
        // An unknown sport name also reads as no recording.
        prefs.edit().putString("snapshot", JSONObject().put("sport", "SWIM").put("startedAt", 1L).toString()).commit()
        assertNull(TrackingRecoveryRepository.read(app))
        // The first point has no altitude and the second has 650, so the altitudes come back as
        // [null, 650.0], one entry per route point.
        val route = JSONArray().put(JSONArray().put(40.0).put(-3.7)).put(JSONArray().put(40.1).put(-3.7).put(650.0))
        prefs.edit().putString("snapshot", JSONObject().put("startedAt", 1L).put("route", route).toString()).commit()
        assertEquals(listOf(null, 650.0), TrackingRecoveryRepository.read(app)!!.routeAltitudes)
    }
}
