/*
 * Compose effect cleanup that removes the given listener from the player on dispose, so the
 * listener stops getting player events without releasing the player.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PodcastPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {

    override fun dispose() {
        player.removeListener(listener)
    }
}
