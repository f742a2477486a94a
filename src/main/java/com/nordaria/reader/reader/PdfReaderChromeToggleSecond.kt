/*
 * A second no-argument callback that forwards to the view model's chrome toggle.
 */
package com.nordaria.reader.reader

internal class PdfReaderChromeToggleSecond(private val viewModel: PdfReaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleChrome()
    }
}
