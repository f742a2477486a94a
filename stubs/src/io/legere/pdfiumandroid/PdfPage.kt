// Stand-in for PdfiumAndroid's io.legere.pdfiumandroid.PdfPage: one open page of a PdfDocument,
// handing on to PDFBox: size, rendering into an Android Bitmap (PDFBox draws into a java.awt image
// whose pixels are copied over), coordinate mapping, the text layer. Like PDFium's page, it has a
// native-style handle (`getPage$pdfiumandroid().getPagePtr()`, read by the app's PdfiumPage).
package io.legere.pdfiumandroid

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter

class PdfPage internal constructor(private val document: PdfDocument, private val pageIndex: Int) : Closeable {
    private val pdPage: PDPage = document.document.getPage(pageIndex)

    /** This page's handle, alive until the page is closed. */
    @get:JvmName("getPage\$pdfiumandroid")
    internal val page: PdfPageHandle = PdfPageHandle.open(document.document, pdPage)

    /** Width as displayed (after the page's /Rotate), in points. */
    val pageWidthPoint: Int get() = if (quarterTurned(0)) cropHeight.toInt() else cropWidth.toInt()

    val pageHeightPoint: Int get() = if (quarterTurned(0)) cropWidth.toInt() else cropHeight.toInt()

    private val cropWidth get() = pdPage.cropBox.width
    private val cropHeight get() = pdPage.cropBox.height

    private fun quarterTurned(rotate: Int) = rotation(rotate) % 180 != 0

    private fun rotation(rotate: Int) = ((pdPage.rotation + rotate * 90) % 360 + 360) % 360

    /**
     * Draws the page scaled to [drawSizeX]×[drawSizeY] at ([startX], [startY]) into [bitmap], on
     * white; annotations are drawn only with [renderAnnot].
     */
    fun renderPageBitmap(
        bitmap: Bitmap,
        startX: Int,
        startY: Int,
        drawSizeX: Int,
        drawSizeY: Int,
        renderAnnot: Boolean = false,
    ) {
        val w = bitmap.width
        val h = bitmap.height
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            // PDFBox clears the page area with the background colour before drawing.
            g.background = Color.WHITE
            g.color = Color.WHITE
            g.fillRect(startX, startY, drawSizeX, drawSizeY)
            g.translate(startX, startY)
            document.renderer.annotationsFilter = AnnotationFilter { renderAnnot }
            document.renderer.renderPageToGraphics(
                pageIndex, g,
                drawSizeX / pageWidthPoint.coerceAtLeast(1).toFloat(),
                drawSizeY / pageHeightPoint.coerceAtLeast(1).toFloat(),
            )
        } finally {
            g.dispose()
        }
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, w, h, pixels, 0, w)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    fun openTextPage(): PdfTextPage = PdfTextPage(document.document, pdPage, pageIndex)

    /** Where page point ([pageX], [pageY]) lands on a page drawn at [startX], [startY] in [sizeX]×[sizeY]. */
    fun mapPageCoordsToDevice(
        startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, pageX: Double, pageY: Double,
    ): Point {
        val d = pageToDevice(startX, startY, sizeX, sizeY, rotate).transform(Point2D.Double(pageX, pageY), null)
        return Point(Math.round(d.x).toInt(), Math.round(d.y).toInt())
    }

    /** The page point under device pixel ([deviceX], [deviceY]); the inverse of [mapPageCoordsToDevice]. */
    fun mapDeviceCoordsToPage(
        startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int, deviceX: Int, deviceY: Int,
    ): PointF {
        val p = pageToDevice(startX, startY, sizeX, sizeY, rotate)
            .inverseTransform(Point2D.Double(deviceX.toDouble(), deviceY.toDouble()), null)
        return PointF(p.x.toFloat(), p.y.toFloat())
    }

    /**
     * Page space (PDF user space, y up) to device pixels (y down) for the page shown turned by its
     * /Rotate plus [rotate] quarter turns clockwise.
     */
    private fun pageToDevice(startX: Int, startY: Int, sizeX: Int, sizeY: Int, rotate: Int): AffineTransform {
        val box = pdPage.cropBox
        val turned = quarterTurned(rotate)
        val shownW = if (turned) box.height else box.width
        val shownH = if (turned) box.width else box.height
        return AffineTransform().apply {
            translate(startX.toDouble(), startY.toDouble())
            scale(sizeX / shownW.toDouble(), sizeY / shownH.toDouble())
            // Unturned: x right, y down from the top edge; each quarter turn rotates the page
            // clockwise within the shown box.
            when (rotation(rotate)) {
                0 -> { translate(0.0, shownH.toDouble()); scale(1.0, -1.0) }
                90 -> concatenate(AffineTransform(0.0, 1.0, 1.0, 0.0, 0.0, 0.0))
                180 -> { translate(shownW.toDouble(), 0.0); scale(-1.0, 1.0) }
                else -> { translate(shownW.toDouble(), shownH.toDouble()); concatenate(AffineTransform(0.0, -1.0, -1.0, 0.0, 0.0, 0.0)) }
            }
            translate(-box.lowerLeftX.toDouble(), -box.lowerLeftY.toDouble())
        }
    }

    override fun close() {
        PdfPageHandle.close(page)
    }
}

/**
 * The handle of an open page, as PDFium's page pointer: [pagePtr] is a number that names this page
 * until it is closed; [of] finds the page (PDFBox's document and page) again from that number.
 */
class PdfPageHandle private constructor(val pagePtr: Long, val document: PDDocument, val pdPage: PDPage) {
    companion object {
        private val next = AtomicLong(0x1000)
        private val open = ConcurrentHashMap<Long, PdfPageHandle>()

        internal fun open(document: PDDocument, page: PDPage): PdfPageHandle =
            PdfPageHandle(next.incrementAndGet(), document, page).also { open[it.pagePtr] = it }

        internal fun close(handle: PdfPageHandle) {
            open.remove(handle.pagePtr)
        }

        /** The open page named by [pagePtr], or null once it was closed. */
        @JvmStatic
        fun of(pagePtr: Long): PdfPageHandle? = open[pagePtr]
    }
}
