package com.nordaria.reader.reader


/** Forwarder for the translate-selection action. */
internal class TranslateSelectionAction(private val receiver: Any) :
    () -> Unit {
    override fun invoke() {
        (receiver as PdfReaderViewModel).translateSelection()
    }
}
