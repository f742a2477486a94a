/*
 * Imports book files into private app storage and records them in the database, and also serves
 * reading, progress and deletion for those records. importBook chooses the PDF or EPUB path, and
 * each path copies the source through copyToBooks, extracts a title and cover, then hands off to
 * insertBook. Cover PNGs go in files/covers and share the UUID base name of their book file.
 * importStarterBooksOnce stages each bundled asset in the cache directory and feeds it through the
 * same importBook path. delete removes the book file and cover, then the annotations, then the
 * book row.
 */
package com.nordaria.reader.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.legere.pdfiumandroid.PdfiumCore
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.cover
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.streamer.PublicationOpener

/**
 * Bookshelf management: import an EPUB or a PDF, copy it into the app's private storage, and parse
 * metadata + cover. EPUBs are parsed with Readium ([openPublication]); PDFs are rendered with
 * PdfiumAndroid. Books are tagged with their [Book.format] accordingly.
 */
class BookRepository(
    private val context: Context,
    private val bookDao: BookDao,
    private val annotationDao: AnnotationDao,
    private val assetRetriever: AssetRetriever,
    private val publicationOpener: PublicationOpener,
) {
    fun observeBooks(): Flow<List<Book>> = bookDao.observeAll()

    suspend fun get(id: Long): Book? = bookDao.get(id)

    /**
     * Seeds the bookshelf once with the books bundled in assets/starter/. A failing book is skipped;
     * the import is marked as done either way.
     */
    suspend fun importStarterBooksOnce(): Unit = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("library_prefs", Context.MODE_PRIVATE)
        // Once this flag is set, seeding never runs again, even if every starter book failed to
        // import.
        if (prefs.getBoolean("starterImported", false)) return@withContext
        // A null asset listing still sets the flag, so the lookup is not retried on later calls.
        val names = context.assets.list("starter") ?: run {
            prefs.edit().putBoolean("starterImported", true).apply()
            return@withContext
        }
        for (name in names) {
            // Each book is wrapped separately, so an exception on one name does not stop the rest
            // of the loop.
            runCatching {
                val cached = File(context.cacheDir, name)
                context.assets.open("starter/$name").use { input ->
                    cached.outputStream().use { output -> input.copyTo(output) }
                }
                // importBook copies the file into the library and reads its metadata + cover.
                importBook(Uri.fromFile(cached))
                // The staged cache copy is no longer needed because importBook stored its own copy
                // under books/.
                cached.delete()
            }
        }
        prefs.edit().putBoolean("starterImported", true).apply()
    }

    /** Imports an EPUB or PDF picked by the user into the library. */
    suspend fun importBook(uri: Uri): Result<Book> = withContext(Dispatchers.IO) {
        runCatching {
            // Falls back to the URI's last path segment when the provider query gives no display
            // name.
            val displayName = displayName(uri) ?: uri.lastPathSegment
            // Either test is enough to choose PDF, so "notes.PDF" with an unknown MIME type is
            // still treated as a PDF. Everything else goes to the EPUB path.
            val isPdf = context.contentResolver.getType(uri) == "application/pdf" ||
                (displayName?.endsWith(".pdf", ignoreCase = true) == true)
            if (isPdf) importPdf(uri, displayName) else importEpub(uri, displayName)
        }
    }

    private suspend fun importEpub(uri: Uri, displayName: String?): Book {
        val target = copyToBooks(uri, "epub")
        // Deletes the copied file before throwing, so an unreadable EPUB leaves nothing in books/.
        // The exception becomes a failed Result in importBook.
        val publication = openPublication(target.absolutePath) ?: run {
            target.delete()
            error("Not a readable EPUB")
        }
        // Example: with a blank metadata title and a display name of "Moby.Dick.epub", the title
        // becomes "Moby.Dick".
        val title = publication.metadata.title?.takeIf { it.isNotBlank() }
            ?: displayName?.substringBeforeLast('.')
            ?: target.nameWithoutExtension
        val author = publication.metadata.authors.joinToString(", ") { it.name }
        val coverPath = saveCover(publication, target.nameWithoutExtension)
        // The publication is closed only after saveCover has read the cover from it.
        publication.close()
        return insertBook(title, author, target, coverPath, "epub")
    }

    private suspend fun importPdf(uri: Uri, displayName: String?): Book {
        val target = copyToBooks(uri, "pdf")
        // A PDF gets its title only from the display name, and its author is stored as an empty
        // string.
        val title = displayName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: target.nameWithoutExtension
        // Render the first page as this book's cover; a failed render leaves the book without one.
        var coverPath: String? = null
        runCatching {
            val pfd = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY)
            pfd.use { descriptor ->
                PdfiumCore().newDocument(descriptor).use { doc ->
                    doc.openPage(0)?.use { page ->
                        val w = 480
                        // Keeps the page's aspect ratio at a fixed width of 480. A 612×792 point
                        // page gives 480×792/612 = 621.2, which truncates to 621. coerceAtLeast(1)
                        // prevents division by zero and a zero-height bitmap.
                        val h = (w.toFloat() * page.pageHeightPoint.coerceAtLeast(1) /
                            page.pageWidthPoint.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        page.renderPageBitmap(bmp, 0, 0, w, h)
                        val dir = File(context.filesDir, "covers").apply { mkdirs() }
                        val file = File(dir, "${target.nameWithoutExtension}.png")
                        // The cover is named after the book file's UUID, matching the naming used
                        // for EPUB covers.
                        FileOutputStream(file).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 90, out) }
                        coverPath = file.absolutePath
                    }
                }
            }
        }
        return insertBook(title, "", target, coverPath, "pdf")
    }

    /** Copies [uri] into the app's private books/ directory under a random UUID filename. */
    private fun copyToBooks(uri: Uri, extension: String): File {
        val booksDir = File(context.filesDir, "books").apply { mkdirs() }
        // A random UUID name stops two imports of files with the same name from overwriting each
        // other.
        val target = File(booksDir, "${UUID.randomUUID()}.$extension")
        // openInputStream may return null; require then throws IllegalArgumentException, which
        // importBook reports as a failure.
        context.contentResolver.openInputStream(uri).use { input ->
            require(input != null) { "Cannot open $uri" }
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return target
    }

    private suspend fun insertBook(
        title: String,
        author: String,
        target: File,
        coverPath: String?,
        format: String,
    ): Book {
        val now = System.currentTimeMillis()
        val book = Book(
            title = title,
            author = author,
            filePath = target.absolutePath,
            coverPath = coverPath,
            currentLocatorJson = null,
            addedAt = now,
            lastOpenedAt = now,
            format = format,
        )
        // The DAO returns the generated row id, which is copied into the Book returned to the
        // caller.
        return book.copy(id = bookDao.insert(book))
    }

    /**
     * Any query exception, an empty cursor or a null cursor gives null, so importBook uses its
     * fallback name.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()

    /** Opens a stored EPUB as a Readium [Publication], or returns null if it can't be read. */
    suspend fun openPublication(filePath: String): Publication? {
        // A failure at either the retrieve step or the open step gives null. When opening fails,
        // the asset is closed here because no Publication owns it.
        val asset = when (val r = assetRetriever.retrieve(File(filePath))) {
            is Try.Success -> r.value
            is Try.Failure -> return null
        }
        return when (val r = publicationOpener.open(asset, allowUserInteraction = false)) {
            is Try.Success -> r.value
            is Try.Failure -> { asset.close(); null }
        }
    }

    private suspend fun saveCover(publication: Publication, baseName: String): String? {
        val cover = publication.cover() ?: return null
        val dir = File(context.filesDir, "covers").apply { mkdirs() }
        val file = File(dir, "$baseName.png")
        FileOutputStream(file).use { out -> cover.compress(Bitmap.CompressFormat.PNG, 90, out) }
        return file.absolutePath
    }

    suspend fun saveProgress(id: Long, locatorJson: String, progression: Double) {
        // The current time is recorded together with each progress save.
        bookDao.saveProgress(id, locatorJson, progression, System.currentTimeMillis())
    }

    suspend fun delete(book: Book): Unit = withContext(Dispatchers.IO) {
        // The book file and cover are deleted before the rows. Annotations are removed before the
        // book row they refer to.
        File(book.filePath).delete()
        book.coverPath?.let { File(it).delete() }
        annotationDao.deleteForBook(book.id)
        bookDao.delete(book.id)
    }
}
