// Stand-in for Readium's org.readium.r2.shared.util.asset.AssetRetriever and Asset
// (readium-shared): retrieves a local book file as an open ZIP container (epub4j's zip reader),
// failing for a file that is missing or not a ZIP archive.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sf.jazzlib.ZipFile
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.DefaultHttpClient

/** An opened book file; whoever ends up owning it closes it. */
class Asset internal constructor(val file: File, internal val zip: ZipFile) {
    fun close() {
        runCatching { zip.close() }
    }
}

@Suppress("UNUSED_PARAMETER")
class AssetRetriever(contentResolver: ContentResolver, httpClient: DefaultHttpClient) {

    /**
     * Non-ZIP files fail here; Readium's retriever returns a single-resource asset for them.
     */
    suspend fun retrieve(file: File): Try<Asset, Exception> = withContext(Dispatchers.IO) {
        try {
            val zip = ZipFile(file)
            // The entry count is 0 when the central directory can't be read: not a ZIP archive.
            if (zip.size() > 0) {
                Try.Success(Asset(file, zip))
            } else {
                zip.close()
                Try.Failure(IllegalArgumentException("${file.name} is not a ZIP archive"))
            }
        } catch (e: Exception) {
            Try.Failure(e)
        }
    }
}
