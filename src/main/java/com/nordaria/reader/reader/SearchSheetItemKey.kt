package com.nordaria.reader.reader

// Maps a list index to the key of the item at that index.
internal class SearchSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
