package com.nordaria.reader.reader

import kotlin.jvm.internal.FunctionReferenceImpl

/** Forwarder for the translate-selection action. */
internal class TranslateSelectionAction(target: Any) :
    FunctionReferenceImpl(0, target, PdfReaderViewModel::class.java, "translateSelection", "translateSelection()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as PdfReaderViewModel).translateSelection()
    }
}
