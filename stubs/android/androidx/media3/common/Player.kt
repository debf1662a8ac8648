// Stand-in for androidx.media3's Player interface (not served here): the members the app calls, with media3's constant values.
package androidx.media3.common

/**
 * Declares far fewer members and constants than media3's Player interface has, for instance no
 * STATE_BUFFERING.
 */
interface Player {
    interface Listener {
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
    }

    val playbackState: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?
    var playWhenReady: Boolean

    fun getMediaItemAt(index: Int): MediaItem
    fun setMediaItem(mediaItem: MediaItem)
    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun prepare()
    fun release()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val MEDIA_ITEM_TRANSITION_REASON_AUTO = 1
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
    }
}
