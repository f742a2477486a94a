// Stand-in for Readium's cover service (org.readium.r2.shared.publication.services.cover,
// readium-shared): the publication's cover image, decoded from the EPUB's cover resource.
package org.readium.r2.shared.publication.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Publication

/** The cover as a bitmap, or null when the publication has none or it can't be decoded. */
suspend fun Publication.cover(): Bitmap? = withContext(Dispatchers.IO) {
    val bytes = runCatching { book.coverImage?.data }.getOrNull() ?: return@withContext null
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
