package com.nordaria.reader.reader

// Default per-item content type for the search results list: none.
internal object SearchSheetNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, giving all rows one shared content type.
     */
    override fun invoke(item: Any?) = null
}
