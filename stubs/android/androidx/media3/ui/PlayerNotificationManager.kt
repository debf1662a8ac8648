// Stand-in for androidx.media3's PlayerNotificationManager (not served here): it holds the player it is given.
package androidx.media3.ui

import android.content.Context
import androidx.media3.common.Player

class PlayerNotificationManager private constructor() {
    var player: Player? = null
        private set

    fun setPlayer(player: Player?) { this.player = player }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") notificationId: Int, @Suppress("UNUSED_PARAMETER") channelId: String) {
        fun build() = PlayerNotificationManager()
    }
}
