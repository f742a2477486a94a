package com.nordaria.reader.reader

import com.nordaria.reader.data.Annotation

/** Delete callback bound to one annotation. */
internal class AnnotationOnDeleteAction(
    private val onDelete: (Annotation) -> Unit,
    private val annotation: Annotation,
) : () -> Unit {
    /**
     * Deletion itself happens in the handler; this only forwards the bound annotation.
     */
    override fun invoke(): Unit = onDelete(annotation)
}
