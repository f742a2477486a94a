// Stand-in for Readium's org.readium.r2.streamer.PublicationOpener (readium-streamer): opens a
// retrieved asset as a Publication through its parser.
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.streamer.parser.DefaultPublicationParser

class PublicationOpener(private val publicationParser: DefaultPublicationParser) {

    /** [allowUserInteraction] matters only for protected books, which this opener does not read. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun open(asset: Asset, allowUserInteraction: Boolean): Try<Publication, Exception> =
        publicationParser.parse(asset)
}
