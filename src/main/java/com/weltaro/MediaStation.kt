package com.weltaro

/**
 * A TV or radio channel as TvChannelRepository loads it; channelId is the server's id.
 */
data class MediaStation(
    val label: String,
    val url: String,
    val isRadio: Boolean,
    val emitterType: String,
    val sortOrder: Int,
    val channelId: Int
)
