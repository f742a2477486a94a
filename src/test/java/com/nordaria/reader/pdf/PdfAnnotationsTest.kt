package com.nordaria.reader.pdf

import android.graphics.RectF
import android.os.ParcelFileDescriptor
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfiumCore
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfAnnotationsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun pdf(vararg annots: PDAnnotation): File = tmp.newFile("book.pdf").also { file ->
        PDDocument().use { doc ->
            doc.addPage(PDPage().apply { annotations = annots.toList() })
            doc.save(file)
        }
    }

    private fun <T> open(file: File, work: (PdfDocument) -> T): T =
        PdfiumCore().newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use(work)

    private fun saved(file: File): List<PDAnnotation> = Loader.loadPDF(file).use { it.getPage(0).annotations }

    @Test
    fun highlightWithNoteIsWrittenIntoTheSavedFile() {
        val file = pdf()
        val key = open(file) { doc ->
            val key = doc.openPage(0).use { page ->
                PdfAnnotations.addHighlight(page, listOf(RectF(72f, 720f, 300f, 700f)), 0xFFFFEB3B.toInt(), "Ünïcode ✓")
            }
            assertTrue(PdfAnnotations.save(doc, file))
            key
        }

        val mark = saved(file).single() as PDAnnotationTextMarkup
        assertEquals("Highlight", mark.subtype)
        assertEquals(key, mark.annotationName)
        assertEquals("Ünïcode ✓", mark.contents)
        assertEquals(0xFFEB3B, mark.color.toRGB())
        assertEquals(listOf(72f, 720f, 300f, 720f, 72f, 700f, 300f, 700f), mark.quadPoints.toList())
    }

    @Test
    fun noteAndRemovalFindTheirAnnotationByKey() {
        val file = pdf()
        open(file) { doc ->
            doc.openPage(0).use { page ->
                val kept = PdfAnnotations.addHighlight(page, listOf(RectF(72f, 720f, 300f, 700f)), 0xFF66BB6A.toInt())!!
                val dropped = PdfAnnotations.addHighlight(page, listOf(RectF(72f, 600f, 200f, 580f)), 0xFF66BB6A.toInt())!!
                assertTrue(PdfAnnotations.remove(page, dropped))
                assertTrue(PdfAnnotations.setNote(page, kept, "later"))
            }
            assertTrue(PdfAnnotations.save(doc, file))
        }

        val mark = saved(file).single() as PDAnnotationTextMarkup
        assertEquals(720f, mark.quadPoints[1])
        assertEquals("later", mark.contents)
        assertTrue(mark.modifiedDate.startsWith("D:"))
    }

    @Test
    fun annotationsMadeElsewhereAreRead() {
        val highlight = PDAnnotationHighlight().apply {
            rectangle = PDRectangle(100f, 500f, 150f, 20f)
            quadPoints = floatArrayOf(100f, 520f, 250f, 520f, 100f, 500f, 250f, 500f)
            color = PDColor(floatArrayOf(0f, 0f, 1f), PDDeviceRGB.INSTANCE)
            contents = "from another reader"
        }
        val note = PDAnnotationText().apply {
            rectangle = PDRectangle(40f, 300f, 20f, 20f)
            contents = "sticky"
        }
        val file = pdf(PDAnnotationLink(), highlight, note)

        val found = open(file) { doc -> doc.openPage(0).use(PdfAnnotations::read) }

        assertEquals(2, found.size)
        val (mark, sticky) = found
        assertEquals(listOf(RectF(100f, 520f, 250f, 500f)), mark.quads)
        assertEquals(0xFF0000FF.toInt(), mark.argb)
        assertEquals("from another reader", mark.contents)
        assertTrue(!mark.isNote && mark.key.startsWith("g"))
        assertEquals(listOf(RectF(40f, 320f, 60f, 300f)), sticky.quads)
        assertTrue(sticky.isNote && sticky.contents == "sticky")
    }
}
