package com.nordaria.reader.reader

import com.nordaria.reader.data.Annotation

/** Speak callback bound to one annotation. */
internal class AnnotationOnSpeakAction(
    private val onSpeak: (Annotation) -> Unit,
    private val annotation: Annotation,
) : () -> Unit {
    /**
     * Each invocation forwards the same bound annotation to the speak handler.
     */
    override fun invoke(): Unit = onSpeak(annotation)
}
