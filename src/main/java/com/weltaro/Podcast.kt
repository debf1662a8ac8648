/*
 * Holds one podcast's name, author, feed URL and artwork URL.
 */
package com.weltaro

data class Podcast(
    val name: String,
    val author: String,
    val feedUrl: String,
    val artworkUrl: String
)
