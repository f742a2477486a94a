// Stand-in for Readium's org.readium.r2.shared.publication.Publication (readium-shared): an opened
// EPUB with its metadata, reading order and table of contents, read by epub4j (see
// org.readium.r2.streamer.parser.DefaultPublicationParser).
package org.readium.r2.shared.publication

import io.documentnode.epub4j.domain.Book
import org.readium.r2.shared.util.asset.Asset

class Publication internal constructor(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val tableOfContents: List<Link>,
    internal val book: Book,
    private val asset: Asset,
) {
    data class Metadata(val title: String?, val authors: List<Contributor>)

    data class Contributor(val name: String)

    /**
     * The locator of [link]'s place: its reading-order resource, the fragment it points at, and
     * the share of the reading order before that resource.
     */
    fun locatorFromLink(link: Link): Locator? {
        val path = link.href.substringBefore('#')
        val index = readingOrder.indexOfFirst { it.href == path }
        if (index < 0) return null
        val fragment = link.href.substringAfter('#', "").takeIf { it.isNotEmpty() }
        return Locator(
            href = path,
            mediaType = readingOrder[index].mediaType ?: "application/xhtml+xml",
            title = link.title,
            locations = Locator.Locations(
                fragments = listOfNotNull(fragment),
                progression = if (fragment == null) 0.0 else null,
                totalProgression = index.toDouble() / readingOrder.size,
            ),
        )
    }

    fun close() {
        asset.close()
    }
}
