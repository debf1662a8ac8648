/*
 * Reacts to ExoPlayer playlist events by marking finished episodes played, recording the current
 * episode and pushing that state into shared Compose MutableState holders. When an item finishes,
 * either by an automatic advance or by the playlist ending, its URI is marked in
 * PodcastRepository, playedRefresh is bumped so observers recompute, and preferences sync on the
 * IO dispatcher. Episode details are recorded only when the new item belongs to the loaded episode
 * list of a selected podcast.
 */
package com.weltaro

import android.content.Context
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PodcastPlayerListener(
    private val player: ExoPlayer,
    private val context: Context,
    private val episodeRequesters: Map<String, BringIntoViewRequester>,
    private val podcastScope: CoroutineScope,
    private val playedRefresh: MutableState<Int>,
    private val selectedPodcast: MutableState<Podcast?>,
    private val episodes: MutableState<List<PodcastEpisode>>,
    private val playingEpisode: MutableState<String?>,
    private val playingPodcastName: MutableState<String?>,
    private val playingTitle: MutableState<String?>,
    private val playingEpisodeDate: MutableState<String?>,
    private val selectedEpisodeRequester: MutableState<BringIntoViewRequester?>,
) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // An automatic transition means the previous item played to its end.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            // The item before the current index is the one that ended; coerceAtLeast(0) keeps
            // index 0 from becoming -1, so a transition to index 3 marks index 2.
            val finishedUri = player
                .getMediaItemAt((player.currentMediaItemIndex - 1).coerceAtLeast(0))
                .localConfiguration
                ?.uri
                ?.toString()
            if (finishedUri != null) {
                PodcastRepository.markPlayed(context, finishedUri)
                playedRefresh.value += 1
                podcastScope.launch(Dispatchers.IO) {
                    syncPodcastPreferences(context)
                }
            }
        }
        // Items without a URI or title skip the state updates, though a finished predecessor was
        // already marked above.
        val uri = mediaItem?.localConfiguration?.uri?.toString() ?: return
        val title = mediaItem.mediaMetadata.title?.toString() ?: return
        if (selectedPodcast.value != null && episodes.value.any { it.audioUrl == uri }) {
            playedRefresh.value += 1
            playingEpisode.value = uri
            playingPodcastName.value =
                selectedPodcast.value?.name ?: playingPodcastName.value
            playingTitle.value = title
            playingEpisodeDate.value =
                episodes.value.find { it.audioUrl == uri }?.publishedAt
            PodcastRepository.savePlayback(
                context,
                playingPodcastName.value.orEmpty(),
                uri,
                title,
                playingEpisodeDate.value.orEmpty(),
            )
            // Points the list at this episode's requester, or null when no requester is registered
            // for the URI.
            selectedEpisodeRequester.value = episodeRequesters[uri]
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_ENDED covers the last item, which gets no automatic transition afterwards;
        // clearing playingEpisode leaves nothing marked as current.
        if (playbackState == Player.STATE_ENDED) {
            val finishedUri = player.currentMediaItem
                ?.localConfiguration
                ?.uri
                ?.toString()
                ?: return
            PodcastRepository.markPlayed(context, finishedUri)
            playedRefresh.value += 1
            podcastScope.launch(Dispatchers.IO) {
                syncPodcastPreferences(context)
            }
            playingEpisode.value = null
        }
    }
}
