/*
 * Adapts an item-based content-type function to the index-based form lazy lists call.
 */
package com.nordaria.reader.reader

internal class SearchSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
