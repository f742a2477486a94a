package com.nordaria.reader.reader

/** Removes one annotation from the PDF file. */
internal class DeleteAnnotationTask(
    private val viewModel: PdfReaderViewModel,
    private val page: Int,
    private val key: String,
) {
    /**
     * Only edits the PDF file by key; any in-memory list is left untouched here.
     */
    suspend fun run() {
        viewModel.removeFromFile(page, key)
    }
}
