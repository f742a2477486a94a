package com.nordaria.reader.reader

/** Dismiss the annotation sheet and navigate to an outline entry's page. */
internal class GoToOutlineEntry(
    private val viewModel: PdfReaderViewModel,
    private val entry: PdfReaderViewModel.OutlineEntry,
    private val showAnnotationsState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Closing the sheet first means the sheet is already hidden when the page change lands.
        showAnnotationsState.value = false
        viewModel.goTo(entry.page)
    }
}
