/*
 * Ties an episode's URL, title and publication date to a podcast name.
 */
package com.weltaro

data class PodcastPlayback(
    val podcastName: String,
    val episodeUrl: String,
    val episodeTitle: String,
    val publishedAt: String
)
