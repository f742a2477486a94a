/*
 * Returns the lazy-list key for an index by passing items[index] to key.
 */
package com.nordaria.reader.reader

class ReaderOverlayItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
