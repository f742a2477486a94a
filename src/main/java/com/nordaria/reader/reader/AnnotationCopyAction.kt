package com.nordaria.reader.reader

import android.content.Context
import com.nordaria.reader.data.Annotation

/** Copies the annotation's text to the clipboard. */
internal class AnnotationCopyAction(
    private val context: Context,
    private val annotation: Annotation,
) : () -> Unit {
    /**
     * Copies the text as it is when invoked; the context must still be usable then.
     */
    override fun invoke(): Unit = copyToClipboard(context, annotation.text)
}
