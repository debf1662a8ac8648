package com.weltaro

import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * README's start command (mvn test -Dtest=AppStart): MainActivity under Robolectric, with the
 * server stand-in running, then what its screen shows.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        println("---- WeltaRo: pantalla ----\n${activity.screen()}\n---------------------------")
    }
}
