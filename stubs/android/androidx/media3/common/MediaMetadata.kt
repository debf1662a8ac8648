// Stand-in for androidx.media3's MediaMetadata (not served here): the title the app sets and reads.
package androidx.media3.common

class MediaMetadata private constructor(val title: CharSequence?) {
    class Builder {
        private var title: CharSequence? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun build() = MediaMetadata(title)
    }
}
