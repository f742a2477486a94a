package com.nordaria.reader.reader

/** Refresh the page marks for the rendered page's draw size. */
internal fun applyPageMarks(
    viewModel: PdfReaderViewModel,
    renderState: androidx.compose.runtime.MutableState<PdfReaderViewModel.RenderResult?>,
) {
    // Does nothing until a page has been rendered.
    renderState.value?.let { viewModel.refreshPageMarks(it.drawW, it.drawH) }
}
