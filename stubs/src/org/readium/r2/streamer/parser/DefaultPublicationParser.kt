// Stand-in for Readium's org.readium.r2.streamer.parser.DefaultPublicationParser
// (readium-streamer): parses an EPUB asset with epub4j (io.documentnode:epub4j-core): title,
// authors, spine as reading order, table of contents, cover. epub4j reads EPUB 2's NCX and cover
// meta; EPUB 3's nav document and cover-image item are read here.
package org.readium.r2.streamer.parser

import android.content.Context
import io.documentnode.epub4j.domain.Book
import io.documentnode.epub4j.domain.TOCReference
import io.documentnode.epub4j.epub.EpubProcessorSupport
import io.documentnode.epub4j.epub.EpubReader
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.w3c.dom.Element

/** [pdfFactory] is the app's PDF engine for Readium; the app passes none (its PDFs go elsewhere). */
@Suppress("UNUSED_PARAMETER")
class DefaultPublicationParser(
    context: Context,
    httpClient: DefaultHttpClient,
    assetRetriever: AssetRetriever,
    pdfFactory: Any?,
) {
    suspend fun parse(asset: Asset): Try<Publication, Exception> = withContext(Dispatchers.IO) {
        try {
            val book = EpubReader().readEpubLazy(asset.zip, "UTF-8")
            // A ZIP archive without an OPF package document is not an EPUB.
            if (book.opfResource == null) return@withContext Try.Failure(IllegalArgumentException("${asset.file.name}: no EPUB package"))
            val readingOrder = book.spine.spineReferences.map {
                Link(href = it.resource.href, mediaType = it.resource.mediaType?.name, title = it.resource.title)
            }
            val metadata = Publication.Metadata(
                title = book.metadata.firstTitle.takeIf { it.isNotBlank() },
                authors = book.metadata.authors.map { a ->
                    Publication.Contributor(listOf(a.firstname, a.lastname).filter { !it.isNullOrBlank() }.joinToString(" "))
                },
            )
            val toc = book.tableOfContents.tocReferences.map(::toLink)
                .ifEmpty { manifestHref(book, "nav")?.let { navToc(book, it) } ?: emptyList() }
            if (book.coverImage == null) {
                manifestHref(book, "cover-image")?.let { book.coverImage = book.resources.getByHref(it) }
            }
            Try.Success(Publication(metadata, readingOrder, toc, book, asset))
        } catch (e: Exception) {
            Try.Failure(e)
        }
    }

    /** Href of the package's manifest item with the EPUB 3 property [property], if any. */
    private fun manifestHref(book: Book, property: String): String? {
        val opf = EpubProcessorSupport.createDocumentBuilder().parse(book.opfResource.inputStream)
        val items = opf.getElementsByTagNameNS("*", "item")
        return (0 until items.length).map { items.item(it) as Element }
            .firstOrNull { property in it.getAttribute("properties").split(' ') }
            ?.getAttribute("href")
    }

    /** The entries of the nav document's `<nav epub:type="toc">`, hrefs made relative to the package. */
    private fun navToc(book: Book, navHref: String): List<Link> {
        val resource = book.resources.getByHref(navHref) ?: return emptyList()
        val doc = EpubProcessorSupport.createDocumentBuilder().parse(resource.inputStream)
        val navs = doc.getElementsByTagNameNS("*", "nav")
        val toc = (0 until navs.length).map { navs.item(it) as Element }
            .firstOrNull { it.getAttributeNS(OPS, "type") == "toc" || it.getAttribute("epub:type") == "toc" }
            ?: return emptyList()
        fun entries(list: Element?): List<Link> = list?.let { ol ->
            children(ol, "li").mapNotNull { li ->
                val label = children(li, "a").firstOrNull() ?: children(li, "span").firstOrNull() ?: return@mapNotNull null
                val href = label.getAttribute("href")
                Link(
                    href = if (href.isEmpty()) "" else runCatching { URI(navHref).resolve(href).toString() }.getOrDefault(href),
                    title = label.textContent.trim().replace(Regex("\\s+"), " "),
                    children = entries(children(li, "ol").firstOrNull()),
                )
            }
        } ?: emptyList()
        return entries(children(toc, "ol").firstOrNull())
    }

    private fun children(parent: Element, name: String): List<Element> =
        (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }
            .filter { (it.localName ?: it.tagName) == name }

    private fun toLink(ref: TOCReference): Link = Link(
        href = ref.completeHref,
        mediaType = ref.resource?.mediaType?.name,
        title = ref.title,
        children = ref.children.map(::toLink),
    )

    private companion object {
        const val OPS = "http://www.idpf.org/2007/ops"
    }
}
