// Stand-in for PdfiumAndroid's io.legere.pdfiumandroid.PdfTextPage: the text layer of a page as
// PDFium gives it (characters in reading order, generated spaces and "\r\n" line ends, a box per
// character in page space), read with PDFBox's PDFTextStripper.
package io.legere.pdfiumandroid

import android.graphics.RectF
import java.io.Closeable
import java.io.StringWriter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

class PdfTextPage internal constructor(document: PDDocument, page: PDPage, pageIndex: Int) : Closeable {

    /** One character; [box] (page space, top > bottom) is null for generated spaces and line ends. */
    private class Glyph(val char: Char, val box: RectF?, val line: Int)

    private val glyphs = ArrayList<Glyph>()
    private val text: String
    /** Rects from the last [textPageCountRects], read back by [textPageGetRect]. */
    private var rects: List<RectF> = emptyList()

    init {
        val crop = page.cropBox
        var line = 0
        val stripper = object : PDFTextStripper() {
            override fun writeString(string: String, positions: List<TextPosition>) {
                for (tp in positions) {
                    val m = tp.textMatrix
                    val x = m.translateX + crop.lowerLeftX
                    val y = m.translateY + crop.lowerLeftY
                    val size = tp.fontSizeInPt.takeIf { it > 0f } ?: m.scalingFactorY
                    val descriptor = tp.font?.fontDescriptor
                    val ascent = descriptor?.ascent?.takeIf { it > 0f } ?: 800f
                    val descent = descriptor?.descent?.takeIf { it < 0f } ?: -200f
                    val box = RectF(x, y + ascent / 1000f * size, x + tp.widthDirAdj, y + descent / 1000f * size)
                    for (c in tp.unicode) glyphs.add(Glyph(c, box, line))
                }
            }

            override fun writeWordSeparator() {
                glyphs.add(Glyph(' ', null, line))
            }

            override fun writeLineSeparator() {
                glyphs.add(Glyph('\r', null, line))
                glyphs.add(Glyph('\n', null, line))
                line++
            }
        }
        stripper.sortByPosition = true
        stripper.startPage = pageIndex + 1
        stripper.endPage = pageIndex + 1
        stripper.writeText(document, StringWriter())
        // The stripper ends the page with a line separator of its own, which PDFium doesn't give.
        while (glyphs.isNotEmpty() && glyphs.last().box == null) glyphs.removeAt(glyphs.size - 1)
        text = String(CharArray(glyphs.size) { glyphs[it].char })
    }

    fun textPageCountChars(): Int = glyphs.size

    fun textPageGetText(startIndex: Int, length: Int): String? {
        if (startIndex !in 0..text.length || length < 0) return null
        return text.substring(startIndex, minOf(text.length, startIndex + length))
    }

    /**
     * Works out the rects covering [count] characters from [startIndex], one per run of characters
     * on the same line, and returns how many there are.
     */
    fun textPageCountRects(startIndex: Int, count: Int): Int {
        val found = ArrayList<RectF>()
        var lineOfLast = -1
        for (i in startIndex.coerceAtLeast(0) until minOf(glyphs.size, startIndex + count)) {
            val g = glyphs[i]
            val box = g.box ?: continue
            if (g.line == lineOfLast) {
                val r = found.last()
                found[found.size - 1] = RectF(
                    minOf(r.left, box.left), maxOf(r.top, box.top), maxOf(r.right, box.right), minOf(r.bottom, box.bottom),
                )
            } else {
                found.add(RectF(box))
                lineOfLast = g.line
            }
        }
        rects = found
        return found.size
    }

    fun textPageGetRect(rectIndex: Int): RectF? = rects.getOrNull(rectIndex)?.let(::RectF)

    /** Index of the character at page point ([x], [y]), the nearest within the tolerances, or -1. */
    fun textPageGetCharIndexAtPos(x: Float, y: Float, xTolerance: Double, yTolerance: Double): Int {
        var best = -1
        var bestDistance = Double.MAX_VALUE
        glyphs.forEachIndexed { i, g ->
            val b = g.box ?: return@forEachIndexed
            val dx = maxOf(b.left - x, x - b.right, 0f).toDouble()
            val dy = maxOf(b.bottom - y, y - b.top, 0f).toDouble()
            if (dx <= xTolerance && dy <= yTolerance && dx + dy < bestDistance) {
                best = i
                bestDistance = dx + dy
            }
        }
        return best
    }

    /**
     * The characters whose boxes' centres lie in [rect] (page space, top > bottom), with the
     * spaces and line ends between them, at most [length] characters.
     */
    fun textPageGetBoundedText(rect: RectF, length: Int): String? {
        val out = StringBuilder()
        var pendingGap = false
        for (g in glyphs) {
            val b = g.box
            if (b == null) {
                pendingGap = out.isNotEmpty()
                continue
            }
            val cx = (b.left + b.right) / 2
            val cy = (b.top + b.bottom) / 2
            if (cx in rect.left..rect.right && cy in minOf(rect.top, rect.bottom)..maxOf(rect.top, rect.bottom)) {
                if (pendingGap) out.append(' ')
                out.append(g.char)
                pendingGap = false
            }
        }
        return out.toString().take(length)
    }

    override fun close() {
        glyphs.clear()
        rects = emptyList()
    }
}
