package com.nordaria.reader.reader


/** Forwarder for the translate-selection action. */
internal class TranslateSelectionAction(private val viewModel: PdfReaderViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.translateSelection()
    }
}
