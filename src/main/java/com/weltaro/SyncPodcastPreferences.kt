package com.weltaro

import android.content.Context

/**
 * Unlike openTrackerSession, this syncs without first checking that the user is authenticated.
 */
suspend fun syncPodcastPreferences(context: Context) {
    SessionSyncClient.syncPreferences(context)
}
