package com.weltaro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startBringsBackAnInterruptedRecordingAsPaused() {
        TrackingRecoveryRepository.save(app, TrackingSnapshot(TrackingStatus.TRACKING, Sport.RUN, startedAt = 1_000L, elapsedMillis = 60_000L, distanceMeters = 250.0, route = listOf(40.0 to -3.0)))
        val activity = launch()
        assertEquals(R.style.Theme_WeltaRo, shadowOf(activity).callGetThemeResId())
        val snapshot = TrackerStore.snapshot.value
        assertEquals(TrackingStatus.PAUSED, snapshot.status)
        assertEquals(Sport.RUN, snapshot.sport)
        assertEquals(60_000L, snapshot.elapsedMillis)
        assertTrue(activity.screen(), activity.screen().contains("En pausa · Correr · 00:01:00 · 0.25 km"))
    }
}
