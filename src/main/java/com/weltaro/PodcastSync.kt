/*
 * Suspend wrapper that hands podcast preference syncing to SessionSyncClient.
 */
package com.weltaro

import android.content.Context

internal suspend fun syncPodcastPreferences(context: Context): Boolean =
    SessionSyncClient.syncPreferences(context)
