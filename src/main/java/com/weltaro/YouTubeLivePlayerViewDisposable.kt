/*
 * Compose effect cleanup that calls destroy on the wrapped YouTubeLivePlayerView when the effect
 * is disposed.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult

internal class YouTubeLivePlayerViewDisposable(
    private val playerView: YouTubeLivePlayerView
) : DisposableEffectResult {

    override fun dispose() {
        playerView.destroy()
    }
}
