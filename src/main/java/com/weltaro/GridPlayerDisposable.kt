/*
 * Releases the grid ExoPlayer when its owning Compose disposable effect is disposed.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class GridPlayerDisposable(
    private val gridPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        gridPlayer.release()
    }
}
