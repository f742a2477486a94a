package com.nordaria.reader.reader

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.pdf.PdfAnnotation
import com.nordaria.reader.pdf.PdfAnnotations
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.PdfTextPage
import java.io.File
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class PdfReaderViewModel(private val app: App, private val bookId: Long) : ViewModel() {

    class Factory(private val app: App, private val bookId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PdfReaderViewModel(app, bookId) as T
    }

    private class Mirrored(val row: Annotation, val key: String, val madeHere: Boolean)

    private class Mark(val id: Long, val quads: List<RectF>, val range: IntRange?, val color: HighlightColor)

    internal data class DragPoint(val x: Int, val y: Int, val drawW: Int, val drawH: Int)

    /**
     * One thread runs all Pdfium work, so document, slot pages and saves are never touched
     * concurrently.
     */
    private val pdfExecutor: ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor()
    private val pdfContext: ExecutorCoroutineDispatcher = pdfExecutor.asCoroutineDispatcher()
    internal val pageCache: LruCache<Int, Bitmap>

    val page: StateFlow<Int>

    private var document: PdfDocument? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var slotPage: PdfPage? = null
    private var slotTextPage: PdfTextPage? = null
    private var slotIndex = -1

    private var bookFile: File? = null
    private var pageCount: Int = 0

    @Volatile
    private var fileDirty = false
    private var fileSaveJob: Job? = null

    private class Found(val annotation: PdfAnnotation, val passage: String)

    private fun readFileAnnotations(index: Int): List<Found> = withPage(index) { page ->
        val found = PdfAnnotations.read(page)
        if (found.isEmpty()) return@withPage emptyList()
        /**
         * The slot's text page belongs to the slot and stays open; any other text page opened here
         * is closed in the finally block.
         */
        val borrowed = slotIndex == index
        val textPage = when {
            // Notes carry no passage, so a page holding only notes opens no text page.
            found.all { it.isNote } -> null
            borrowed -> ensureSlotTextPage(index)
            else -> runCatching { page.openTextPage() }.getOrNull()
        }
        try {
            found.map { Found(it, if (it.isNote) "" else textUnder(textPage, it.quads)) }
        } finally {
            if (!borrowed && textPage != null) runCatching { textPage.close() }
        }
    } ?: emptyList()

    private fun textUnder(textPage: PdfTextPage?, quads: List<RectF>): String {
        textPage ?: return ""
        return quads
            .joinToString(" ") { q ->
                // Each quad is narrowed by a fifth of its height at top and bottom.
                val band = (q.top - q.bottom) * 0.2f
                // With top 700 and bottom 680, band is 4 and the probe spans 696 down to 684, so
                // text from neighbouring lines is left out.
                val probe = RectF(q.left, q.top - band, q.right, q.bottom + band)
                runCatching { textPage.textPageGetBoundedText(probe, 512) }.getOrNull() ?: ""
            }
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // The slot page stays open between calls; any other page is opened and closed here.
    internal fun <T> withPage(index: Int, work: (PdfPage) -> T): T? {
        val doc = document ?: return null
        if (index !in 0 until pageCount) return null
        val borrowed = slotIndex == index
        val page = (if (borrowed) ensureSlotPage(index) else runCatching { doc.openPage(index) }.getOrNull())
            ?: return null
        // A throwing work block gives null, the same as a missing document or an out-of-range
        // index.
        val result = runCatching { work(page) }.getOrNull()
        if (!borrowed) runCatching { page.close() }
        return result
    }

    private fun quadsJson(quads: List<RectF>) = JSONArray().apply {
        quads.forEach { q ->
            put(JSONArray().put(q.left.toDouble()).put(q.top.toDouble()).put(q.right.toDouble()).put(q.bottom.toDouble()))
        }
    }

    internal fun quadsFrom(locator: JSONObject): List<RectF> {
        val array = locator.optJSONArray("quads") ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val q = array.optJSONArray(i) ?: return@mapNotNull null
            // Entries with fewer than four numbers are dropped; the order is left, top, right,
            // bottom, as quadsJson writes it.
            if (q.length() < 4) null
            else RectF(q.optDouble(0).toFloat(), q.optDouble(1).toFloat(), q.optDouble(2).toFloat(), q.optDouble(3).toFloat())
        }
    }

    internal fun scheduleFileSave() {
        fileDirty = true
        // Each call restarts the 1.5 second wait, so a burst of edits ends in one save.
        fileSaveJob?.cancel()
        fileSaveJob = viewModelScope.launch {
            delay(1_500)
            withContext(pdfContext) { saveFileNow() }
        }
    }

    internal fun saveFileNow() {
        if (!fileDirty) return
        val doc = document ?: return
        val file = bookFile ?: return
        // The flag is cleared before saving, so a failed save is not retried until something marks
        // the file dirty again.
        fileDirty = false
        if (!PdfAnnotations.save(doc, file)) {
            Log.w("PdfReader", "highlights stayed out of ${file.name}")
        }
    }

    fun flushFileHighlights() {
        if (!fileDirty) return
        fileSaveJob?.cancel()
        // The save is queued behind any pending Pdfium work rather than run on the calling thread.
        pdfExecutor.execute { runCatching { saveFileNow() } }
    }

    override fun onCleared() {
        // Text page, page, document, then descriptor: children close before what they came from.
        pdfExecutor.execute {
            runCatching { saveFileNow() }
            runCatching {
                slotTextPage?.close()
                slotPage?.close()
                document?.close()
                descriptor?.close()
            }
            slotTextPage = null
            slotPage = null
            slotIndex = -1
            document = null
            descriptor = null
        }
        // Shutdown still lets the queued save and close task run.
        pdfExecutor.shutdown()
        pageCache.evictAll()
    }

    // ---- TOC ----
    data class OutlineEntry(val depth: Int, val title: String, val page: Int)

    private companion object
}
