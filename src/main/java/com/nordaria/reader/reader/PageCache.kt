package com.nordaria.reader.reader

import android.util.LruCache

/** LRU cache of rendered pages keyed by page + view size + fit mode, sized in bitmap bytes. */
class PageCache(size: Int) : LruCache<String, PdfReaderViewModel.RenderResult>(size) {
    /**
     * Weighs entries by bitmap bytes, so the constructor size is a byte budget, not a page count.
     */
    override fun sizeOf(key: String, value: PdfReaderViewModel.RenderResult): Int =
        value.bitmap.byteCount
}
