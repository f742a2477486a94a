// Stand-in for PDFium's annotation code behind fpdf_annot.h: the stand-in libpdfium
// (stubs/native/fpdf_standin.c) calls these on the PDFBox page behind a PdfPage's handle.
package io.legere.pdfiumandroid

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSFloat
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation

internal object FpdfAnnotBridge {
    /** PDFium's FPDF_ANNOTATION_SUBTYPE numbers are the positions in this list (0 is unknown). */
    private val SUBTYPES = listOf(
        "", "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine",
        "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
        "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet",
        "Watermark", "3D", "RichMedia", "XFAWidget", "Redact",
    )

    private fun page(handle: Long): PDPage =
        PdfPageHandle.of(handle)?.pdPage ?: error("no open page $handle")

    @JvmStatic fun count(page: Long): Int = page(page).annotations.size

    @JvmStatic fun get(page: Long, index: Int): PDAnnotation? = page(page).annotations.getOrNull(index)

    /** As FPDFPage_CreateAnnot: /Type and /Subtype only, appended to the page's /Annots. */
    @JvmStatic fun create(page: Long, subtype: Int): PDAnnotation? {
        // Every listed subtype is created here, whereas PDFium's FPDFPage_CreateAnnot returns null
        // for subtypes outside its supported set.
        val name = SUBTYPES.getOrNull(subtype)?.takeIf { it.isNotEmpty() } ?: return null
        val dict = COSDictionary()
        dict.setName(COSName.TYPE, "Annot")
        dict.setName(COSName.SUBTYPE, name)
        val annot = PDAnnotation.createAnnotation(dict)
        val pdPage = page(page)
        pdPage.annotations = pdPage.annotations.also { it.add(annot) }
        return annot
    }

    @JvmStatic fun remove(page: Long, index: Int): Boolean {
        val pdPage = page(page)
        val list = pdPage.annotations
        if (index !in list.indices) return false
        list.removeAt(index)
        pdPage.annotations = list
        return true
    }

    @JvmStatic fun subtype(annot: PDAnnotation): Int = SUBTYPES.indexOf(annot.subtype).coerceAtLeast(0)

    /** /QuadPoints, eight numbers a quad, or null when there are none. */
    @JvmStatic fun quads(annot: PDAnnotation): FloatArray? =
        annot.cosObject.getCOSArray(COSName.QUADPOINTS)?.toFloatArray()

    @JvmStatic fun appendQuad(annot: PDAnnotation, points: FloatArray): Boolean {
        val array = annot.cosObject.getCOSArray(COSName.QUADPOINTS)
            ?: COSArray().also { annot.cosObject.setItem(COSName.QUADPOINTS, it) }
        // Points are added to any subtype and true is returned, whereas PDFium's
        // FPDFAnnot_AppendAttachmentPoints fails for subtypes without attachment points.
        points.forEach { array.add(COSFloat(it)) }
        return true
    }

    /** /Rect as left, top, right, bottom, top being the larger y. */
    @JvmStatic fun rect(annot: PDAnnotation): FloatArray? = annot.rectangle?.let {
        floatArrayOf(it.lowerLeftX, it.upperRightY, it.upperRightX, it.lowerLeftY)
    }

    @JvmStatic fun setRect(annot: PDAnnotation, left: Float, top: Float, right: Float, bottom: Float) {
        annot.rectangle = PDRectangle(min(left, right), min(top, bottom), abs(right - left), abs(top - bottom))
    }

    /** /C as red, green, blue and /CA as alpha, 0 to 255; null without a usable /C. */
    @JvmStatic fun color(annot: PDAnnotation): IntArray? {
        val rgb = runCatching { annot.color?.toRGB() }.getOrNull() ?: return null
        val alpha = annot.cosObject.getFloat(COSName.CA, 1f)
        return intArrayOf(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff, (alpha * 255).roundToInt())
    }

    @JvmStatic fun setColor(annot: PDAnnotation, r: Int, g: Int, b: Int, a: Int) {
        annot.color = PDColor(floatArrayOf(r / 255f, g / 255f, b / 255f), PDDeviceRGB.INSTANCE)
        annot.cosObject.setFloat(COSName.CA, a / 255f)
    }

    @JvmStatic fun hasKey(annot: PDAnnotation, key: String): Boolean = annot.cosObject.containsKey(key)

    @JvmStatic fun string(annot: PDAnnotation, key: String): String? = annot.cosObject.getString(key)

    @JvmStatic fun setString(annot: PDAnnotation, key: String, value: String) {
        annot.cosObject.setString(key, value)
    }
}
