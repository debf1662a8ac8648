/*
 * Compose effect cleanup that releases the ExoPlayer on dispose, so the player cannot be reused
 * afterwards.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseDisposable(
    private val mediaPlayer: ExoPlayer
) : DisposableEffectResult {

    override fun dispose() {
        mediaPlayer.release()
    }
}
