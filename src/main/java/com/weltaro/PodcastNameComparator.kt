/*
 * Orders podcasts by their names lowercased with the default locale, so "alpha" sorts before
 * "Beta" and "News" ties with "news".
 */
package com.weltaro

import java.util.Comparator
import java.util.Locale

class PodcastNameComparator : Comparator<Podcast> {

    override fun compare(a: Podcast, b: Podcast) = compareValues(
        a.name.lowercase(Locale.getDefault()),
        b.name.lowercase(Locale.getDefault())
    )
}
