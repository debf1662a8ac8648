/*
 * Detaches a Player.Listener from its ExoPlayer when the Compose effect disposes, so callbacks
 * stop after composition ends.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
