/*
 * Adapts an item-based key function to index lookup over a list.
 */
package com.nordaria.reader.library

internal class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
