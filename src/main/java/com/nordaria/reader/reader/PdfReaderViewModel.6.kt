package com.nordaria.reader.reader

import android.graphics.RectF
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.pdf.PdfAnnotations
import io.legere.pdfiumandroid.PdfPage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

class PdfReaderViewModel : ViewModel() {
    /**
     * One thread for all engine work, so page and text-page calls from this class never run at the
     * same time.
     */
    private val pdfContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val _page = MutableStateFlow(0)
    val page: StateFlow<Int> = _page.asStateFlow()
    val annotations: StateFlow<List<Annotation>> = annotations(bookId).stateIn(
            scope = viewModelScope, started = SharingStarted.Eagerly, initialValue = emptyList(),
        )

    /** Device rects of the current page's saved highlights. */
    private val _savedHighlights = MutableStateFlow<List<SavedHighlight>>(emptyList())

    /** Device rects of the current page's notes. */
    private val _pageNotes = MutableStateFlow<List<PageNote>>(emptyList())

    /** Page index currently held in the prepared slot. */
    private var slotIndex = -1
    private var pageCount = 0

    /** A highlight on the current page: either its saved quads or a char range to map through the text page. */
    private class Mark(
    val id: Long,
    val quads: List<RectF>,
    val range: IntRange?,
    val color: HighlightColor,
    )

    private val _searchResults = MutableStateFlow<List<SearchHit>>(emptyList())
    private val _searching = MutableStateFlow(false)

    /** Full-book text scan, page by page; cancelled when a new search starts or the search is cleared. */
    private var searchJob: Job? = null

    /** Pages whose file highlights have already been synced. */
    private val syncedPages = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Searches the whole document on the engine thread, streaming hits as pages are scanned.
     */
    fun search(query: String) {
        searchJob?.cancel()
        val needle = query.trim()
        _searchResults.value = emptyList()
        // Queries under 2 characters after trimming end with empty results and no scan.
        if (needle.length < 2) { _searching.value = false; return }
        _searching.value = true
        searchJob = viewModelScope.launch(pdfContext) {
            try {
                val hits = ArrayList<SearchHit>()
                for (index in 0 until getPageCount()) {
                    if (!isActive) return@launch
                    val text = withPage(index) { textOf(index, it) } ?: continue
                    var from = 0
                    var perPage = 0
                    // At most 20 hits per page, so one dense page cannot fill the list.
                    while (perPage < 20) {
                        val at = text.indexOf(needle, from, ignoreCase = true)
                        if (at < 0) break
                        hits += SearchHit(page = index, snippet = snippet(text, at, needle.length))
                        perPage++
                        from = at + needle.length
                    }
                    // Publishes a copy, and only when this page added hits, so collectors get a
                    // new list each time it grows.
                    if (perPage > 0) _searchResults.value = hits.toList()
                    // The cap is checked only after a whole page, so up to 319 hits can be kept
                    // (299 plus 20).
                    if (hits.size >= 300) break
                }
            } finally {
                _searching.value = false
            }
        }
    }

    fun clearSearch() {
        searchJob?.cancel()
        searchJob = null
        _searchResults.value = emptyList()
        _searching.value = false
    }

    private fun textOf(index: Int, page: PdfPage): String? {
        // The prepared slot already holds a text page for this index, so reuse it instead of
        // opening another.
        if (slotIndex == index) return ensureSlotTextPage(index)?.let { pageText(it) }
        val tp = runCatching { page.openTextPage() }.getOrNull() ?: return null
        return try {
            val count = tp.textPageCountChars()
            if (count > 0) tp.textPageGetText(0, count) else null
        } finally {
            // A failing close is swallowed so it does not replace the text already returned.
            runCatching { tp.close() }
        }
    }

    private fun snippet(text: String, at: Int, length: Int): String {
        // For at=100 and length=5: start=60, end=165. The ellipses mark the sides that were
        // clipped.
        val start = (at - 40).coerceAtLeast(0)
        val end = (at + length + 60).coerceAtMost(text.length)
        val inner = text.substring(start, end).replace(Regex("\\s+"), " ").trim()
        return (if (start > 0) "…" else "") + inner + (if (end < text.length) "…" else "")
    }

    /** The page an annotation's locator points at, or null if it has no page locator. */
    fun pageOf(annotation: Annotation): Int? =
        runCatching { JSONObject(annotation.locator).getInt("page") }.getOrNull()

    /**
     * Maps the current page's saved highlights and notes to device rects for the overlay.
     * Highlights with saved quads use them; otherwise their char range is mapped through the
     * page's text.
     */
    fun refreshPageMarks(drawW: Int, drawH: Int) {
        // Capture the page now so the mapping below uses it even if the page changes meanwhile.
        val pageIdx = _page.value
        val onPage = annotations.value.mapNotNull {
            val locator = runCatching { JSONObject(it.locator) }.getOrNull()
            // The -1 default never matches a page index, so annotations without a page are
            // dropped.
            if (locator != null && locator.optInt("page", -1) == pageIdx) it to locator else null
        }
        val marks = onPage.filter { it.first.type == "highlight" }.mapNotNull { (ann, locator) ->
            val color = HighlightColor.of(ann.color)
            val quads = quadsFrom(locator)
            when {
                // Saved quads take precedence over the char range.
                quads.isNotEmpty() -> Mark(id = ann.id, quads = quads, range = null, color = color)
                else -> locator.runCatching { IntRange(getInt("start"), getInt("end")) }.getOrNull()
                    ?.let { Mark(id = ann.id, quads = emptyList(), range = it, color = color) }
            }
        }
        // A note uses only its first quad.
        val notes = onPage.filter { it.first.type == "note" }.mapNotNull { (ann, locator) ->
            quadsFrom(locator).firstOrNull()?.let { Triple(ann, it, HighlightColor.of(ann.color)) }
        }
        // With nothing to draw, clear right away without touching the engine.
        if (marks.isEmpty() && notes.isEmpty()) {
            _savedHighlights.value = emptyList()
            _pageNotes.value = emptyList()
            return
        }
        viewModelScope.launch(pdfContext) {
            val bmpDims = ensureSlotPage(pageIdx)
                ?: run {
                    _savedHighlights.value = emptyList(); _pageNotes.value = emptyList(); return@launch
                }
            // The text page is opened only when some mark needs its range mapped.
            val textPage = if (marks.any { it.range != null }) ensureSlotTextPage(pageIdx) else null
            // Any mapping failure leaves the overlay empty instead of throwing.
            _savedHighlights.value = runCatching {
                marks.flatMap { m ->
                    val pageSpace = m.range?.let { textPage?.let { tp -> pageSpaceRects(tp, it) } }
                        ?: m.quads
                    toDeviceRects(bmpDims, pageSpace, drawW, drawH).map { SavedHighlight(m.id, it, m.color) }
                }
            }.getOrDefault(emptyList())
            _pageNotes.value = runCatching {
                notes.mapNotNull { (ann, pageSpace, color) ->
                    toDeviceRects(bmpDims, listOf(pageSpace), drawW, drawH).firstOrNull()
                        ?.let { PageNote(ann.id, it, color, ann.text) }
                }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * Syncs the highlights stored in the file for a page, once per page and only when the
     * annotation backend is available; [syncedPages] guards repeat visits.
     */
    private fun syncFileHighlights(index: Int) {
        // add() returns false when the page is already in the set, so the check and the claim are
        // one atomic step. A page stays marked even if its sync later fails.
        if (!PdfAnnotations.available || !syncedPages.add(index)) return
        viewModelScope.launch { syncPage(index) }
    }

    private companion object
}
