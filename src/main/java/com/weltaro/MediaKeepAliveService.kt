package com.weltaro

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service that keeps the process, and so the playback, alive while the app is in the
 * background. The players themselves live in MainActivity.
 */
class MediaKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice(2, "Reproduciendo", android.R.drawable.ic_media_play)
        return START_STICKY
    }

    companion object {
        fun start(context: Context) {
            context.startForegroundService(Intent(context, MediaKeepAliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MediaKeepAliveService::class.java))
        }
    }
}
