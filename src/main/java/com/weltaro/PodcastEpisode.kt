package com.weltaro

/** Episodio de un podcast. */
data class PodcastEpisode(
    val title: String,
    val audioUrl: String,
    val publishedAt: String = ""
)
