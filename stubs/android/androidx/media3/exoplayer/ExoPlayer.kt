// Stand-in for androidx.media3's ExoPlayer (a player engine, not served here). It decodes nothing: it holds its
// media items, index and state, tells its listeners, and "plays" each item for ITEM_MILLIS on the main looper's clock.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

interface ExoPlayer : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build(): ExoPlayer = StandInPlayer()
    }

    companion object {
        /**
         * Every item ends after this fixed time, whatever its length, while ExoPlayer plays each
         * item to the end of its media.
         */
        const val ITEM_MILLIS = 60_000L
    }
}

private class StandInPlayer : ExoPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val items = mutableListOf<MediaItem>()
    private val itemEnd = Runnable { finishItem() }
    override var playbackState = Player.STATE_IDLE
    override var currentMediaItemIndex = 0
    override val currentMediaItem get() = items.getOrNull(currentMediaItemIndex)
    override var playWhenReady = false
        set(value) { field = value; schedule() }

    override fun getMediaItemAt(index: Int) = items[index]
    override fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem), 0, 0)

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        items.clear(); items += mediaItems
        currentMediaItemIndex = startIndex
        // The state drops to idle here without any callback, whereas ExoPlayer keeps a prepared
        // player prepared when its items are replaced.
        playbackState = Player.STATE_IDLE
        listeners.toList().forEach { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }

    override fun prepare() {
        if (items.isEmpty()) return
        // This goes straight to ready and skips the buffering state that ExoPlayer passes through.
        changeState(Player.STATE_READY)
        schedule()
    }

    override fun release() {
        handler.removeCallbacks(itemEnd)
        listeners.clear()
        items.clear()
        playbackState = Player.STATE_IDLE
    }

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    private fun schedule() {
        handler.removeCallbacks(itemEnd)
        if (playWhenReady && playbackState == Player.STATE_READY) handler.postDelayed(itemEnd, ExoPlayer.ITEM_MILLIS)
    }

    private fun finishItem() {
        if (currentMediaItemIndex < items.size - 1) {
            currentMediaItemIndex += 1
            listeners.toList().forEach { it.onMediaItemTransition(currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) }
            schedule()
        } else {
            changeState(Player.STATE_ENDED)
        }
    }

    private fun changeState(state: Int) {
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
    }
}
