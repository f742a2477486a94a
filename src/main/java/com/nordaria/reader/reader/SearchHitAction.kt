package com.nordaria.reader.reader

/**
 * `onClick` for one search hit: dismiss the sheet, then jump to that match's page.
 */
internal class SearchHitAction(
    private val onDismiss: () -> Unit,
    private val viewModel: PdfReaderViewModel,
    private val hit: PdfReaderViewModel.SearchHit,
) : () -> Unit {
    /**
     * Dismiss runs before navigation, so the sheet is gone when the page changes.
     */
    override fun invoke() {
        onDismiss()
        viewModel.goTo(hit.page)
    }
}
