/*
 * Logs an app open on every call, then syncs preferences only when SessionIdentity reports the
 * user as authenticated.
 */
package com.weltaro

import android.content.Context

suspend fun openTrackerSession(context: Context) {
    SessionSyncClient.logAppOpen(context)
    if (SessionIdentity.isAuthenticated(context)) {
        SessionSyncClient.syncPreferences(context)
    }
}
