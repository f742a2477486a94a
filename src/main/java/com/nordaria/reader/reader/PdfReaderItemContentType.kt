/*
 * Looks up the item at an index and returns its content type.
 */
package com.nordaria.reader.reader

internal class PdfReaderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
