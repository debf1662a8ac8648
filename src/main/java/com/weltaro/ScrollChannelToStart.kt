/*
 * Animates the channel ScrollState back to offset zero, suspending until finished.
 */
package com.weltaro

import androidx.compose.foundation.ScrollState

internal suspend fun scrollChannelToStart(channelScroll: ScrollState) {
    channelScroll.animateScrollTo(0)
}
