/*
 * Holds one highlight's page, range, colour and comment, then hands them unchanged to the view
 * model's file writer.
 */
package com.nordaria.reader.reader

import com.nordaria.reader.data.HighlightColor
import kotlin.ranges.IntRange

/** Writes the highlight to the PDF on the worker. */
internal class AddHighlightWriteTask(
    private val viewModel: PdfReaderViewModel,
    private val page: Int,
    private val range: IntRange,
    private val color: HighlightColor,
    private val comment: String,
) {
    /**
     * Returns writeToFile's result as is, null included.
     */
    suspend fun run(): PdfReaderViewModel.WrittenMark? =
        viewModel.writeToFile(page, range, color, comment)
}
