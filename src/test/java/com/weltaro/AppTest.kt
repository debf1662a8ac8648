package com.weltaro

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.weltaro.server.SyncServer
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs the app under Robolectric against the server stand-in; the screen is driven by its labels. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val server get() = Companion.server
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    @Before
    fun resetWorld() {
        server.reset()
        TrackerStore.update(TrackingSnapshot())
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Idles the main looper until the condition holds, letting background work finish. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        repeat(2_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /** Does what Android does with the services the app started or stopped: creates them and delivers each intent. */
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
    }

    /** The next activity the app started with this action, passing over others such as the permission request. */
    fun started(action: String): Intent {
        lateinit var intent: Intent
        waitFor(action) { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }?.also { intent = it } != null }
        return intent
    }

    companion object {
        val server: SyncServer by lazy { SyncServer.startLocal() }

        fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

        fun Activity.views() = views(window.decorView)

        fun Activity.click(text: String, index: Int = 0) {
            val matches = views().filter { it is TextView && it !is EditText && it.text.toString() == text && it.isClickable }
            if (matches.size <= index) fail("No button '$text' in:\n${screen()}")
            matches[index].performClick()
        }

        fun Activity.type(hint: String, text: String) {
            (views().first { it is EditText && it.hint == hint } as EditText).setText(text)
        }

        fun Activity.field(hint: String) = (views().first { it is EditText && it.hint == hint } as EditText).text.toString()

        /** What the screen shows, a line a widget: fields as "[hint: text]", the rest as their text. */
        fun Activity.screen(): String = views().filterIsInstance<TextView>().joinToString("\n") {
            if (it is EditText) "[${it.hint}: ${it.text}]" else it.text.toString()
        }
    }
}
