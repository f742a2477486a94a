package com.nordaria.reader.pdf

import android.util.Log
import io.legere.pdfiumandroid.PdfPage
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Reads a page's native pointer from pdfiumandroid.
 *
 * `PdfPage` doesn't expose that pointer publicly. The needed members are
 * internal/mangled, so they are resolved by name.
 *
 * Reflection misses if the mangled name changes. When that happens, the
 * failure is logged and [pointer] returns 0.
 */
object PdfiumPage {
    private const val TAG = "PdfiumPage"

    /**
     * Looked up once per process; a null result makes every later pointer() call return 0 without
     * retrying.
     */
    private val wrappedPageGetter by lazy {
        runCatching { PdfPage::class.java.getMethod("getPage\$pdfiumandroid") }
            .onFailure { Log.w(TAG, "pdfiumandroid no longer exposes its page", it) }
            .getOrNull()
    }

    private val pagePointerGetter by lazy {
        // Resolved on the wrapped page's runtime return type, so it stays null whenever the first
        // lookup failed.
        runCatching { wrappedPageGetter?.returnType?.getMethod("getPagePtr") }
            .onFailure { Log.w(TAG, "pdfiumandroid no longer exposes a page pointer", it) }
            .getOrNull()
    }

    /** The page's native pointer, or 0 when it can't be read. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun pointer(page: PdfPage): Long {
        val wrapped = wrappedPageGetter?.invoke(page) ?: return 0L
        // A non-Long result also falls back to 0 rather than throwing.
        return pagePointerGetter?.invoke(wrapped) as? Long ?: 0L
    }
}
