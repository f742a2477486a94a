package com.nordaria.reader.reader

/**
 * Content type selector that puts every item in one shared null type.
 */
internal object PdfReaderNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
