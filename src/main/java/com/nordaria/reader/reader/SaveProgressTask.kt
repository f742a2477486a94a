package com.nordaria.reader.reader

import org.json.JSONObject

/**
 * Saves the current page index and the read fraction into the book row.
 */
internal class SaveProgressTask(
    private val index: Int,
    private val viewModel: PdfReaderViewModel,
) {
    suspend fun run() {
        val loc = JSONObject()
            .put("page", index).put("pageCount", viewModel.pageCount).toString()
        // Counts the shown page as read: index 4 of 10 gives 0.5; zero pages gives 0.0.
        val frac = if (viewModel.pageCount > 0) (index + 1).toDouble() / viewModel.pageCount else 0.0
        viewModel.app.bookRepository.saveProgress(viewModel.bookId, loc, frac)
    }
}
