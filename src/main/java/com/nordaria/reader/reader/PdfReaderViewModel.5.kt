package com.nordaria.reader.reader

import android.graphics.RectF
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.data.HighlightSettings
import com.nordaria.reader.pdf.PdfAnnotations
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.api.Bookmark
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PdfReaderViewModel : ViewModel() {
    private var document: PdfDocument? = null

    private var outlineCache: List<OutlineEntry>? = null

    private val app: App

    val page: StateFlow<Int>

    /** The saved highlights of the open document. */
    private val _savedHighlights: MutableStateFlow<List<SavedHighlight>>

    private val pdfContext: ExecutorCoroutineDispatcher

    private var slotIndex = -1

    /** Remove an annotation and, when it is a PDF highlight, its entry in the file. */
    fun deleteAnnotation(id: Long) {
        viewModelScope.launch {
            val dao = app.database.annotationDao()
            val annotation = dao.get(id)
            val locator = annotation?.let { runCatching { JSONObject(it.locator) }.getOrNull() }
            val key = locator?.optString("pdfKey")?.ifEmpty { null }
            // A missing or unreadable page becomes -1, which skips the file step.
            val page = locator?.optInt("page", -1) ?: -1
            if (key != null && page >= 0) {
                // The PDF entry is removed before the row, so the file never keeps a highlight
                // that is no longer listed. The row is deleted even when there is no key or page.
                withContext(pdfContext) {
                    removeFromFile(page, key)
                }
            }
            dao.delete(id)
        }
    }

    /** Remove an annotation from the open document, saving the file when it was there. */
    private fun removeFromFile(
        page: Int,
        key: String,
    ) {
        withPage(page) {
            if (PdfAnnotations.remove(it, key)) scheduleFileSave()
        }
    }

    /** Jump to an annotation's page, if it has one. */
    fun goToAnnotation(annotation: Annotation) {
        goTo(pageOf(annotation) ?: return)
    }

    /** The saved highlight whose stored area contains the point, if any. */
    fun highlightAt(
        x: Float,
        y: Float,
    ): Long? {
        // A touch up to 12 units outside a stored area still counts. Where areas overlap, the
        // first saved highlight wins.
        val pad = 12f
        return _savedHighlights.value
            .firstOrNull { x >= it.rect.left - pad && x <= it.rect.right + pad && y >= it.rect.top - pad && y <= it.rect.bottom + pad }
            ?.id
    }

    /** Change a saved highlight's colour: the PDF entry is rewritten and so the file. */
    fun recolorHighlight(
        id: Long,
        color: HighlightColor,
    ) {
        // The last colour is remembered even if the annotation no longer exists.
        HighlightSettings.setLastColor(app, color)
        viewModelScope.launch {
            val dao = app.database.annotationDao()
            val annotation = dao.get(id) ?: return@launch
            val locator = runCatching { JSONObject(annotation.locator) }.getOrNull() ?: return@launch
            val key = locator.optString("pdfKey").ifEmpty { null }
            val page = locator.optInt("page", -1)
            if (key != null && page >= 0) {
                val rewritten =
                    withContext(pdfContext) {
                        val result = rewriteHighlightPage(page, locator, key, color, annotation)
                        if (result != null) scheduleFileSave()
                        result
                    }
                // The rewritten entry gets a new key and quads. Storing them keeps later deletes
                // and recolours pointed at the entry now in the file.
                if (rewritten != null) {
                    locator.put("pdfKey", rewritten.first)
                    locator.put("quads", quadsJson(rewritten.second))
                }
            }
            // The colour is stored even when the file entry was missing or could not be rewritten.
            dao.setColor(id, color.key, locator.toString())
        }
    }

    /** Page-space quads for the locator's text range on [page]. */
    private fun rangeQuads(
        slot: Int,
        page: PdfPage,
        locator: JSONObject,
    ): List<RectF> {
        // A locator without start or end gives no quads.
        val range = runCatching { IntRange(locator.getInt("start"), locator.getInt("end")) }.getOrNull() ?: return emptyList()
        // The slot's text page is reused rather than opened a second time, and it stays open
        // afterwards.
        val shared = slot == slotIndex
        val textPage = if (shared) ensureSlotTextPage(slot) else runCatching { page.openTextPage() }.getOrNull()
        if (textPage == null) return emptyList()
        return try {
            pageSpaceRects(textPage, range)
        } finally {
            // Only a text page opened here is closed; the slot's stays open.
            if (!shared) runCatching { textPage.close() }
        }
    }

    /** The document's table of contents, flattened to its titled entries. */
    suspend fun outline(): List<OutlineEntry> {
        // The outline is built once and then served from the cache.
        outlineCache?.let { return it }
        return withContext(pdfContext) {
            val document = document ?: return@withContext emptyList()
            buildList {
                fun collect(
                    bookmarks: List<Bookmark>,
                    depth: Int,
                ) {
                    for (bookmark in bookmarks) {
                        val page = bookmark.pageIdx.toInt()
                        val title = bookmark.title?.trim().orEmpty()
                        // Entries with a blank title or an out-of-range page are dropped, but
                        // their children are still walked.
                        if (title.isNotEmpty() && page in 0 until pageCount) {
                            add(OutlineEntry(depth, title, page))
                        }
                        // Nesting deeper than 6 is ignored, which bounds the recursion.
                        if (depth < 6) collect(bookmark.children, depth + 1)
                    }
                }
                // On a read failure, the entries collected so far are kept.
                runCatching { collect(document.tableOfContents, 0) }
                    .onFailure { Log.w(TAG, "outline unreadable", it) }
            }
        }.also { outlineCache = it }
    }

    // --- search ---

    /** Ordered matches of the active query. */
    val searchResults: StateFlow<List<SearchHit>>

    /** True while a search is running. */
    val searching: StateFlow<Boolean>

    private companion object {
        private const val TAG = "PdfReader"
    }
}
