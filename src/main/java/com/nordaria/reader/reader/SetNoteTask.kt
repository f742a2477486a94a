package com.nordaria.reader.reader

import com.nordaria.reader.pdf.PdfAnnotations

/** Writes the note into the PDF annotation and schedules a save when it changed. */
internal class SetNoteTask(
    private val viewModel: PdfReaderViewModel,
    private val page: Int,
    private val key: String,
    private val note: String,
) {
    suspend fun run() {
        // Saves only when setNote reports a change, avoiding needless file writes.
        viewModel.withPage(page) { pdfPage ->
            if (PdfAnnotations.setNote(pdfPage, key, note)) viewModel.scheduleFileSave()
        }
    }
}
