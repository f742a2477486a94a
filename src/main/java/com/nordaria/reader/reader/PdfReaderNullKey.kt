package com.nordaria.reader.reader

/**
 * Key selector that gives every item a null key.
 */
internal object PdfReaderNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
