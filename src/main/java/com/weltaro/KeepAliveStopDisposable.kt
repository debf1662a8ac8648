/*
 * Compose effect cleanup that calls MediaKeepAliveService.stop with the captured context when the
 * effect is disposed.
 */
package com.weltaro

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class KeepAliveStopDisposable(
    private val context: Context
) : DisposableEffectResult {

    override fun dispose() {
        MediaKeepAliveService.stop(context)
    }
}
