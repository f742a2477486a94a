package com.nordaria.reader.reader

import android.graphics.RectF
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.pdf.PdfAnnotations
import io.legere.pdfiumandroid.PdfPage
import org.json.JSONObject

/**
 * Recolours in the PDF file: drop the old mark, re-add with the new
 * colour at the same geometry (quads from the locator, else from its
 * text range).
 */
internal class RecolorHighlightTask(
    private val viewModel: PdfReaderViewModel,
    private val page: Int,
    private val locator: JSONObject,
    private val key: String,
    private val color: HighlightColor,
    private val row: Annotation,
) {
    suspend fun run(): Pair<String, List<RectF>>? = viewModel.withPage(page) { pdfPage: PdfPage ->
        var quads = viewModel.quadsFrom(locator)
        // Falls back to the text range only when the locator holds no quads.
        if (quads.isEmpty()) quads = viewModel.rangeQuads(page, pdfPage, locator)
        // Without geometry the old mark is kept, so nothing is lost.
        if (quads.isEmpty()) return@withPage null
        // Stops if removal fails, so the colour is never doubled.
        if (!PdfAnnotations.remove(pdfPage, key)) return@withPage null
        // Save is scheduled right after removal, because the file has changed even if re-adding
        // fails.
        viewModel.scheduleFileSave()
        // The note is carried over from the row; null result means re-adding failed.
        PdfAnnotations.addHighlight(pdfPage, quads, color.webTint, row.note)
            ?.let { id -> id to quads }
    }
}
