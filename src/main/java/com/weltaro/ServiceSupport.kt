package com.weltaro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

private const val NOTICE_CHANNEL = "weltaro_services"

/**
 * Puts the service in the foreground with an ongoing notice; calling it again only replaces the
 * notice.
 */
internal fun Service.startForegroundNotice(id: Int, text: String, icon: Int) {
    getSystemService(NotificationManager::class.java)
        ?.createNotificationChannel(NotificationChannel(NOTICE_CHANNEL, "WeltaRo", NotificationManager.IMPORTANCE_LOW))
    startForeground(
        id,
        Notification.Builder(this, NOTICE_CHANNEL).setContentTitle("WeltaRo").setContentText(text)
            .setSmallIcon(icon).setOngoing(true).build()
    )
}

/**
 * GPS with the fine permission, the network provider with only the coarse one, nothing without
 * either. Fixes arrive on the main looper.
 */
@SuppressLint("MissingPermission")
internal fun requestLocationFixes(context: Context, minTimeMillis: Long, listener: LocationListener) {
    fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    val provider = when {
        granted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationManager.GPS_PROVIDER
        granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationManager.NETWORK_PROVIDER
        else -> return
    }
    context.getSystemService(LocationManager::class.java)
        ?.requestLocationUpdates(provider, minTimeMillis, 0f, listener, Looper.getMainLooper())
}
