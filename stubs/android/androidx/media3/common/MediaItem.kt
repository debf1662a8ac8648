// Stand-in for androidx.media3's MediaItem (not served here): a URI and its metadata, built as the app builds them.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val localConfiguration: LocalConfiguration?, val mediaMetadata: MediaMetadata) {
    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var uri: Uri? = null
        private var metadata = MediaMetadata.Builder().build()

        fun setUri(uri: String?) = apply { this.uri = uri?.let(Uri::parse) }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(uri?.let(::LocalConfiguration), metadata)
    }
}
