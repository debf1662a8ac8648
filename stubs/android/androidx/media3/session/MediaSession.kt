// Stand-in for androidx.media3's MediaSession (not served here): it holds its player until released.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

class MediaSession private constructor(player: Player) {
    var player: Player? = player
        private set

    fun release() { player = null }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }
}
