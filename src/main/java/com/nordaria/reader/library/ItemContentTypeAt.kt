/*
 * Adapts an item-based content-type function to index lookup over a fixed list.
 */
package com.nordaria.reader.library

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
