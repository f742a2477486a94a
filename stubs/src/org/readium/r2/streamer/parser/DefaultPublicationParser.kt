// Stand-in for Readium's org.readium.r2.streamer.parser.DefaultPublicationParser
// (readium-streamer): parses an EPUB asset with epub4j (io.documentnode:epub4j-core): title,
// authors, spine as reading order, NCX table of contents, cover.
package org.readium.r2.streamer.parser

import android.content.Context
import io.documentnode.epub4j.domain.TOCReference
import io.documentnode.epub4j.epub.EpubReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient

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
            Try.Success(Publication(metadata, readingOrder, book.tableOfContents.tocReferences.map(::toLink), book, asset))
        } catch (e: Exception) {
            Try.Failure(e)
        }
    }

    private fun toLink(ref: TOCReference): Link = Link(
        href = ref.completeHref,
        mediaType = ref.resource?.mediaType?.name,
        title = ref.title,
        children = ref.children.map(::toLink),
    )
}
