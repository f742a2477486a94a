package com.nordaria.reader.reader


/** Forwarder for the dismiss-lookup action. */
internal class DismissLookupAction(private val receiver: Any) :
    () -> Unit {
    override fun invoke() {
        (receiver as PdfReaderViewModel).dismissLookup()
    }
}
