package com.nordaria.reader.reader

/** Default content type: none for every item. */
object AnnotationItemNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for any argument, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
