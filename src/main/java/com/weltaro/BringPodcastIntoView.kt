/*
 * Suspends while asking the scrollable parents of the requester's attached content to scroll it
 * into view.
 */
package com.weltaro

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringPodcastIntoView(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
