package com.nordaria.reader.reader

import kotlinx.coroutines.flow.FlowCollector

/** Collects live drag updates, extending the selection as the finger moves. */
internal class DragPointCollector(
    private val viewModel: PdfReaderViewModel,
) : FlowCollector<PdfReaderViewModel.DragPoint> {
    /**
     * Runs once per drag update, in arrival order, so the selection follows the latest finger
     * position.
     */
    override suspend fun emit(value: PdfReaderViewModel.DragPoint) {
        viewModel.extendSelection(value)
    }
}
