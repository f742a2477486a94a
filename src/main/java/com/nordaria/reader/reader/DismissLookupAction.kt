package com.nordaria.reader.reader


/** Forwarder for the dismiss-lookup action. */
internal class DismissLookupAction(private val viewModel: PdfReaderViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.dismissLookup()
    }
}
