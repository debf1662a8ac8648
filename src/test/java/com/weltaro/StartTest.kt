/*
 * A launch with a TRACKING recording in the recovery mirror and a phone number readable from the
 * telephony service. The activity uses the app theme, shows the number with its leading space
 * trimmed, and brings the recording back as PAUSED with its sport, time and distance.
 */
package com.weltaro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startBringsBackAnInterruptedRecordingAsPaused() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java)).setLine1Number(" +34 699 000 111")
        TrackingRecoveryRepository.save(app, TrackingSnapshot(TrackingStatus.TRACKING, Sport.RUN, startedAt = 1_000L, elapsedMillis = 60_000L, distanceMeters = 250.0, route = listOf(40.0 to -3.0)))
        val activity = launch()
        assertEquals(R.style.Theme_WeltaRo, shadowOf(activity).callGetThemeResId())
        assertEquals("+34 699 000 111", activity.field("Teléfono"))
        val snapshot = TrackerStore.snapshot.value
        assertEquals(TrackingStatus.PAUSED, snapshot.status)
        assertEquals(Sport.RUN, snapshot.sport)
        assertEquals(60_000L, snapshot.elapsedMillis)
        // 60 000 ms is shown as 00:01:00, and 250 m as 0.25 km.
        assertTrue(activity.screen(), activity.screen().contains("En pausa · Correr · 00:01:00 · 0.25 km"))
    }
}
