// Stand-in for PdfiumAndroid's io.legere.pdfiumandroid.PdfDocument: an open PDF (a PDFBox
// PDDocument): pages, outline, saving a copy.
package io.legere.pdfiumandroid

import io.legere.pdfiumandroid.api.Bookmark
import io.legere.pdfiumandroid.api.PdfWriteCallback
import java.io.ByteArrayOutputStream
import java.io.Closeable
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.rendering.PDFRenderer

class PdfDocument internal constructor(internal val document: PDDocument) : Closeable {
    internal val renderer = PDFRenderer(document)

    val pageCount: Int get() = document.numberOfPages

    /** Opens page [index] (0-based); throws for an index outside the document. */
    fun openPage(index: Int): PdfPage {
        require(index in 0 until pageCount) { "page $index outside 0..${pageCount - 1}" }
        return PdfPage(this, index)
    }

    /** The outline's top-level entries, each with its nested entries. */
    val tableOfContents: List<Bookmark>
        get() = document.documentCatalog.documentOutline?.let(::bookmarks) ?: emptyList()

    private fun bookmarks(node: PDOutlineNode): List<Bookmark> = node.children().map { item ->
        val target = runCatching { item.findDestinationPage(document) }.getOrNull()
        Bookmark(
            title = item.title,
            pageIdx = target?.let { document.pages.indexOf(it).toLong() } ?: -1L,
            children = bookmarks(item),
        )
    }

    /**
     * Writes the whole document, as it now stands, to [callback] in blocks. [flags] are PDFium's
     * save flags; PDFBox always writes a complete (non-incremental) file.
     */
    @Suppress("UNUSED_PARAMETER")
    fun saveAsCopy(callback: PdfWriteCallback, flags: Int): Boolean {
        val bytes = ByteArrayOutputStream().also { document.save(it) }.toByteArray()
        var offset = 0
        while (offset < bytes.size) {
            val block = bytes.copyOfRange(offset, minOf(offset + BLOCK, bytes.size))
            if (callback.WriteBlock(block) == 0) return false
            offset += block.size
        }
        return true
    }

    override fun close() {
        document.close()
    }

    private companion object {
        const val BLOCK = 64 * 1024
    }
}
