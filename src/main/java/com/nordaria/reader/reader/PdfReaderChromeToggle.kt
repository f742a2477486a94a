/*
 * Wraps the view model's chrome toggle as a plain no-argument callback.
 */
package com.nordaria.reader.reader

internal class PdfReaderChromeToggle(private val viewModel: PdfReaderViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleChrome()
    }
}
