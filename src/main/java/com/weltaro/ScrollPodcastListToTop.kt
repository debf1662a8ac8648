/*
 * Animates the scroll position back to offset 0, suspending until the animation ends or is
 * cancelled.
 */
package com.weltaro

import androidx.compose.foundation.ScrollState

suspend fun scrollPodcastListToTop(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
