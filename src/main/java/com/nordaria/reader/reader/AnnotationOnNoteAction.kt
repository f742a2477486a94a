package com.nordaria.reader.reader

import com.nordaria.reader.data.Annotation

/** Note callback bound to one annotation. */
internal class AnnotationOnNoteAction(
    private val onNote: (Annotation) -> Unit,
    private val annotation: Annotation,
) : () -> Unit {
    /**
     * Passes the bound annotation, so the caller's note handler needs no lookup.
     */
    override fun invoke(): Unit = onNote(annotation)
}
