/*
 * Animates the channel ScrollState to a target offset, suspending until finished.
 */
package com.weltaro

import androidx.compose.foundation.ScrollState

internal suspend fun scrollChannelTo(channelScroll: ScrollState, target: Int) {
    channelScroll.animateScrollTo(target)
}
