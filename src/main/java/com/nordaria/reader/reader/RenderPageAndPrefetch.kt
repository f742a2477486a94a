package com.nordaria.reader.reader

/** Render the current page at the given viewport size, then prefetch the pages around it. */
internal suspend fun renderPageAndPrefetch(
    viewModel: PdfReaderViewModel,
    viewW: Int,
    viewH: Int,
    pageState: androidx.compose.runtime.State<Int>,
    prefsState: androidx.compose.runtime.State<PdfReaderViewModel.PdfPrefs>,
    renderState: androidx.compose.runtime.MutableState<PdfReaderViewModel.RenderResult?>,
) {
    // A null render keeps the previous result on screen instead of blanking it.
    viewModel.renderPage(pageState.value, viewW, viewH, prefsState.value.fitWidth)?.let { renderState.value = it }
    // Prefetch runs after the current page is rendered so the visible page is drawn first.
    viewModel.prefetchAround(pageState.value, viewW, viewH, prefsState.value.fitWidth)
}
