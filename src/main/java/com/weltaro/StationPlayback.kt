/*
 * Replaces the grid player's media with a single station item, titled by its label, and starts
 * playback.
 */
package com.weltaro

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer

internal fun startStationPlayback(gridPlayer: ExoPlayer, station: MediaStation) {
    gridPlayer.setMediaItem(
        MediaItem.Builder()
            .setUri(TvChannelRepository.playbackUrl(station.url))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.label)
                    .build()
            )
            .build()
    )
    // Prepare loads the replaced item; playWhenReady starts it once ready.
    gridPlayer.prepare()
    gridPlayer.playWhenReady = true
}
