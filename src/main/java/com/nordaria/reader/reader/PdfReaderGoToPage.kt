/*
 * Adapts the view model's goTo into a page-number callback.
 */
package com.nordaria.reader.reader

internal class PdfReaderGoToPage(private val viewModel: PdfReaderViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) {
        viewModel.goTo(page)
    }
}
