package com.nordaria.reader.reader

import kotlin.jvm.internal.FunctionReferenceImpl

/** Forwarder for the dismiss-lookup action. */
internal class DismissLookupAction(target: Any) :
    FunctionReferenceImpl(0, target, PdfReaderViewModel::class.java, "dismissLookup", "dismissLookup()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as PdfReaderViewModel).dismissLookup()
    }
}
