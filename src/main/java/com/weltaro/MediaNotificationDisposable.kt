/*
 * Compose effect cleanup that detaches the player from the notification manager by passing null
 * when the effect leaves composition or its keys change.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.ui.PlayerNotificationManager

class MediaNotificationDisposable(
    private val mediaNotification: PlayerNotificationManager
) : DisposableEffectResult {

    override fun dispose() {
        mediaNotification.setPlayer(null)
    }
}
