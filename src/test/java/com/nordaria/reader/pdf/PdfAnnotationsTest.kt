/*
 * Checks that highlights and notes made in the PDF reader are written into the PDF file, and that
 * annotations already in a file become app rows. Each test writes a one-page letter PDF with
 * PDFBox, registers it as a book and drives PdfReaderViewModel directly. Rows are read back
 * through the annotation DAO and the file is reread through PDFBox. The written file is checked
 * only after flushFileHighlights is called. Each check polls with until, which runs queued
 * main-thread work between tries.
 */
package com.nordaria.reader.pdf

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nordaria.reader.App
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.Book
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.reader.PdfReaderViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Highlights and notes in the PDF file itself, through the reader's view model and libpdfannots. */
@RunWith(RobolectricTestRunner::class)
class PdfAnnotationsTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val file = File(app.filesDir, "marked.pdf")

    /** A letter page reading "Rivers carry water" at (72, 700), with [annots] from elsewhere. */
    private fun book(vararg annots: PDAnnotation): Long {
        PDDocument().use { doc ->
            val page = PDPage(PDRectangle.LETTER).apply { annotations = annots.toList() }
            doc.addPage(page)
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                it.newLineAtOffset(72f, 700f)
                it.showText("Rivers carry water")
                it.endText()
            }
            doc.save(file)
        }
        return runBlocking {
            app.database.bookDao().insert(
                Book(title = "M", author = "", filePath = file.path, coverPath = null, currentLocatorJson = null,
                    addedAt = 0, lastOpenedAt = 0, format = "pdf"),
            )
        }
    }

    /**
     * Returns the view model only after ensureOpened has finished, so the calls made on it next
     * find the document loaded.
     */
    private fun reader(bookId: Long) = PdfReaderViewModel(app, bookId).also { runBlocking { it.ensureOpened() } }

    /**
     * Polls up to 300 times, about six seconds with the 20 ms sleeps, running queued main-looper
     * work before each check, then fails the test.
     */
    private fun until(check: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun rows(bookId: Long): List<Annotation> = runBlocking { app.database.annotationDao().forBook(bookId) }

    /** Read whole first: the reader may be replacing the file meanwhile. */
    private fun inFile(): List<PDAnnotation> = Loader.loadPDF(file.readBytes()).use { it.getPage(0).annotations }

    @Test
    fun highlightWithNoteThenNoteAndDeleteAreWrittenIntoTheFile() {
        val bookId = book()
        val vm = reader(bookId)
        // Pressed on "Rivers", lifted on "carry": a page drawn at 612×792 is page space flipped.
        vm.startPageSelection(80, 88, 612, 792)
        vm.endPageSelection(130, 88, 612, 792)
        // addHighlight is called only once the selection has produced a lookup.
        until { vm.lookup.value != null }
        vm.addHighlight(HighlightColor.BLUE, "my note") {}
        until { rows(bookId).isNotEmpty() }
        val row = rows(bookId).single()
        val locator = JSONObject(row.locator)

        // Rows reach the file only through this flush, and the write completes later, so the file
        // is polled.
        vm.flushFileHighlights()
        until { inFile().isNotEmpty() }
        val mark = inFile().single() as PDAnnotationTextMarkup
        assertEquals("Highlight", mark.subtype)
        // The row and the file annotation share one key: the locator's pdfKey becomes the
        // annotation name.
        assertEquals(locator.getString("pdfKey"), mark.annotationName)
        assertEquals("my note", mark.contents)
        assertEquals(0x42A5F5, mark.color.toRGB())
        assertEquals(0.4f, mark.constantOpacity, 0.01f)
        // The locator keeps each quad as left, top, right, bottom in page space. The file stores
        // eight numbers in upper-left, upper-right, lower-left, lower-right order. For example, a
        // quad [72, 712, 112, 696] becomes 72,712, 112,712, 72,696, 112,696.
        val q = locator.getJSONArray("quads").getJSONArray(0)
        assertEquals(
            listOf(0, 1, 2, 1, 0, 3, 2, 3).map { q.getDouble(it).toFloat() },
            mark.quadPoints.toList(),
        )

        // A note change updates the row first; the file follows only at the next flush.
        vm.setNote(row, "changed")
        until { rows(bookId).single().note == "changed" }
        vm.flushFileHighlights()
        until { inFile().single().contents == "changed" }

        // Deleting the row and flushing must also remove the annotation from the file, leaving the
        // page with none.
        vm.deleteAnnotation(row.id)
        until { rows(bookId).isEmpty() }
        vm.flushFileHighlights()
        until { inFile().isEmpty() }
    }

    @Test
    fun annotationsFromElsewhereAreImportedOnceAndFollowTheFile() {
        // Covers the word "Rivers", from x 72 to 112 and between y 696 and 712, around its 700
        // baseline.
        val highlight = PDAnnotationHighlight().apply {
            rectangle = PDRectangle(72f, 696f, 40f, 16f)
            quadPoints = floatArrayOf(72f, 712f, 112f, 712f, 72f, 696f, 112f, 696f)
            contents = "from elsewhere"
        }
        val note = PDAnnotationText().apply {
            rectangle = PDRectangle(40f, 300f, 20f, 20f)
            contents = "sticky"
        }
        // The link comes first and is not imported, so two rows are expected; the highlight sits
        // at index 1 of the page's annotations.
        val bookId = book(PDAnnotationLink(), highlight, note)
        reader(bookId).importFileHighlightsOnce()
        until { rows(bookId).size == 2 }
        // A second import of the same file must not add the rows again.
        reader(bookId).importFileHighlightsOnce()
        val (mark, sticky) = rows(bookId)
        // The highlight's text is taken from the page words under its quad, and its contents
        // become the row's note.
        assertEquals(listOf("highlight", "Rivers", "from elsewhere"), listOf(mark.type, mark.text, mark.note))
        // A sticky note becomes a note row whose text is its contents.
        assertEquals(listOf("note", "sticky"), listOf(sticky.type, sticky.text))

        Loader.loadPDF(file.readBytes()).use { doc ->
            doc.getPage(0).annotations[1].contents = "changed elsewhere"
            doc.save(file)
        }
        // Rendering a page after the file changed is expected to pull the new contents into the
        // existing row rather than add another.
        runBlocking { reader(bookId).renderPage(0, 612, 792, false) }
        until { rows(bookId).first().note == "changed elsewhere" }
        assertEquals(2, rows(bookId).size)
    }
}
