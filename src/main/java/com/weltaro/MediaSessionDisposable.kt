/*
 * Compose effect cleanup that releases the media session on dispose; the session must not be used
 * afterwards.
 */
package com.weltaro

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaSession

class MediaSessionDisposable(
    private val mediaSession: MediaSession
) : DisposableEffectResult {

    override fun dispose() {
        mediaSession.release()
    }
}
