package com.nordaria.reader.reader

import com.nordaria.reader.data.Annotation

/** Click callback bound to one annotation. */
internal class AnnotationOnClickAction(
    private val onClick: (Annotation) -> Unit,
    private val annotation: Annotation,
) : () -> Unit {
    /**
     * The annotation is read when the click fires, not captured at creation, so later changes to
     * the callback's input come from this instance only.
     */
    override fun invoke(): Unit = onClick(annotation)
}
