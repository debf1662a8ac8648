/*
 * Foreground service that asks for a location fix about once a minute and uploads each one.
 * onStartCommand can run many times, so the listening flag keeps the listener registered only
 * once, and onDestroy unregisters that same listener.
 */
package com.weltaro

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import kotlin.concurrent.thread

/**
 * Shares the device's location: each fix is sent with SessionSyncClient.syncLocation on a
 * background thread.
 */
class LocationSyncService : Service() {
    /**
     * Fixes arrive on the main looper, so each upload gets its own thread to keep network work off
     * it.
     */
    private val listener = LocationListener { location ->
        thread { SessionSyncClient.syncLocation(applicationContext, location) }
    }
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice(3, "Compartiendo ubicación", android.R.drawable.ic_menu_mylocation)
        if (!listening) requestLocationFixes(this, 60_000L, listener)
        listening = true
        return START_STICKY
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            context.startForegroundService(Intent(context, LocationSyncService::class.java))
        }
    }
}
