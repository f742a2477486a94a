package com.nordaria.reader.reader

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.PdfTextPage
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PdfReaderViewModel(
    private val repo: BookRepository,
    private val spans: SpanRepository,
    private val bookId: String,
    private val initialPage: Int,
) : ViewModel() {

    private var document: PdfDocument? = null
    private var pageCount = 0

    @Volatile private var panelDrawH = 0
    @Volatile private var panelDrawW = 0
    @Volatile private var panelSelection: IntRange? = null
    @Volatile private var selectionAnchor: IntRange? = null
    @Volatile private var selectionRange: IntRange? = null

    private var slotPage: PdfPage? = null
    private var slotText: String? = null
    private var slotTextPage: PdfTextPage? = null
    private var slotIndex = -1

    private val _page = MutableStateFlow(0)
    val page: StateFlow<Int> = _page.asStateFlow()
    private val _chromeVisible = MutableStateFlow(true)
    private val _lookup = MutableStateFlow<LookupPanel?>(null)
    private val _highlights = MutableStateFlow<List<RectF>>(emptyList())

    private val pdfContext: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zws-pdfium").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }
    }.asCoroutineDispatcher()

    /**
     * Holds four rendered bitmaps. The key includes the view size and fit mode, so a resize or
     * mode change renders again.
     */
    private val pageCache: LruCache<String, RenderResult> = LruCache(4)
    private val reflowCache: LruCache<Int, String> = LruCache(PdfiumEngine.PAGE_CACHE_CAPACITY)
    private var prefetchJob: kotlinx.coroutines.Job? = null

    // Only the latest drag point matters; older ones are dropped.
    private val dragMoves = MutableSharedFlow<DragPoint>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private companion object

    suspend fun renderShared(index: Int, viewW: Int, viewH: Int, fitWidth: Boolean, keepOpen: Boolean): RenderResult? {
        val key = cacheKey(index, viewW, viewH, fitWidth)
        pageCache.get(key)?.let { return it }
        // The "render:" and "reflow:" prefixes keep the two kinds of keys apart.
        return shared("render:$key") { render(index, viewW, viewH, fitWidth, keepOpen) }
    }

    /** Renders [index] fitting the view; uses the slot page when [keepOpen] or already open, else a page it closes itself. */
    private fun render(index: Int, viewW: Int, viewH: Int, fitWidth: Boolean, keepOpen: Boolean): RenderResult? {
        return try {
            val doc = document ?: return null
            // Reuse the slot page when asked to keep it open or when it already holds this page,
            // so one page is never opened twice.
            val startedWithPooledPage = keepOpen || slotIndex == index
            val ownedPage = if (startedWithPooledPage) ensureSlotPage(index) else doc.openPage(index)
            if (ownedPage == null) return null
            try {
                // Clamped to 1 so the scale division below never divides by zero.
                val w = ownedPage.pageWidthPoint.coerceAtLeast(1)
                val h = ownedPage.pageHeightPoint.coerceAtLeast(1)
                val scale = if (fitWidth) {
                    viewW.toFloat() / w
                } else {
                    // Fit-page takes the smaller ratio. For a 612×792 page in a 1080×1920 view,
                    // the ratios are 1.76 and 2.42, so 1.76 gives a 1080×1397 bitmap.
                    minOf(viewW.toFloat() / w, viewH.toFloat() / h)
                }
                // Bitmap.createBitmap rejects zero sizes, which tiny scales could otherwise
                // produce.
                val bmpW = (w * scale).toInt().coerceAtLeast(1)
                val bmpH = (h * scale).toInt().coerceAtLeast(1)
                // RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
                val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.RGB_565)
                ownedPage.renderPageBitmap(bitmap, 0, 0, bmpW, bmpH)
                RenderResult(bitmap, bmpW, bmpH).also {
                    pageCache.put(cacheKey(index, viewW, viewH, fitWidth), it)
                }
            } finally {
                // Only a page opened here is closed; the slot page stays open for later text and
                // selection calls on the same page.
                if (!startedWithPooledPage) runCatching { ownedPage.close() }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** The slot page for [index], opening it (and closing the previous one) if needed. */
    private fun ensureSlotPage(index: Int): PdfPage? {
        val doc = document ?: return null
        if (slotIndex != index) {
            // The text page is closed before its page. Both are dropped before the new page opens,
            // so a failed open leaves no stale text.
            runCatching { slotTextPage?.close(); slotPage?.close() }
            slotTextPage = null
            slotText = null
            slotPage = runCatching { doc.openPage(index) }.getOrNull()
            // On a failed open, slotIndex goes back to -1, so the next call retries instead of
            // matching a null slot.
            slotIndex = if (slotPage == null) -1 else index
        }
        return slotPage
    }

    private fun ensureSlotTextPage(index: Int): PdfTextPage? {
        val page = ensureSlotPage(index) ?: return null
        slotTextPage?.let { return it }
        return runCatching { page.openTextPage() }.getOrNull()?.also { slotTextPage = it }
    }

    /** Suspends until the reflowed text of [index] is ready (LRU-cached). */
    suspend fun reflowText(index: Int): String? {
        if (index !in 0 until pageCount) return null
        syncFileHighlights(index)
        reflowCache.get(index)?.let { return it }
        return shared("reflow:$index") { reflowNow(index) }
    }

    fun prefetchReflowAround(index: Int) {
        // Only the latest page's neighbours are prefetched; earlier work is dropped.
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch {
            // For index 0 with 5 pages, this gives [0, 1, 1, 0], and distinct leaves [0, 1]. index
            // + 1 may pass the last page; reflowText returns null for it.
            listOf(index, index + 1, (index + 1).coerceAtMost(pageCount - 1), (index - 1).coerceAtLeast(0))
                .distinct()
                .forEach { candidate ->
                    if (reflowCache.get(candidate) == null) reflowText(candidate)
                }
        }
    }

    /**
     * Reflowed text of [index]: lines are rejoined into paragraphs.
     * Null when the page has no letters or digits.
     */
    private fun reflowNow(index: Int): String? = runCatching {
        val text = ensureSlotTextPage(index)?.let(::pageText) ?: return@runCatching null
        // A null result is not cached, so pages without letters or digits are reflowed again on
        // each request.
        reflowParagraphs(text).takeIf { it.any(Char::isLetterOrDigit) }?.also { reflowCache.put(index, it) }
    }.getOrNull()

    private fun reflowParagraphs(raw: String): String {
        val lines = raw.replace("\r\n", "\n").replace('\r', '\n').split('\n').map(String::trim)
        // Body lines run near the maximum width; anything clearly shorter
        // is a paragraph end (or heading/caption) and must keep its break.
        val longestLine = lines.maxOfOrNull(String::length) ?: 0
        // With a longest line of 50 chars, any line under 30 ends its paragraph.
        val fullishLine = (longestLine * 0.6).toInt()
        val paragraphs = ArrayList<StringBuilder>()
        var current: StringBuilder? = null
        fun appendWord(word: String) {
            val paragraph = current ?: StringBuilder().also {
                current = it
                paragraphs.add(it)
            }
            if (paragraph.isNotEmpty()) {
                // Rejoin PDFium's end-of-line hyphenation ("ex-\nample" → "example").
                if (paragraph.last() == '-') paragraph.deleteCharAt(paragraph.length - 1) else paragraph.append(' ')
            }
            paragraph.append(word)
        }
        for (line in lines) {
            if (line.isEmpty()) {
                current = null // blank line → paragraph break
            } else {
                appendWord(line)
                if (line.length < fullishLine) current = null // short (heading) line → break after it
            }
        }
        return paragraphs.joinToString("\n\n")
    }

    // ----- navigation -----

    fun goTo(index: Int) {
        if (index !in 0 until pageCount) return
        // Every page change closes any open lookup and saves progress.
        _page.value = index
        dismissLookup()
        saveProgress(index)
    }

    fun nextPage() = goTo(_page.value + 1)
    fun prevPage() = goTo(_page.value - 1)

    private fun saveProgress(index: Int) {
        viewModelScope.launch { repo.saveProgress(bookId, index) }
    }

    fun toggleChrome() {
        _chromeVisible.value = !_chromeVisible.value
    }

    // ----- gesture selection -----
    // All slot-page access (PDFium calls) runs on the single-thread context.

    /** Maps a device-pixel point to a char index of [textPage], or -1. */
    private fun charIndexAt(
        page: PdfPage,
        textPage: PdfTextPage,
        deviceX: Int,
        deviceY: Int,
        drawW: Int,
        drawH: Int,
        tolerance: Double,
    ): Int {
        val p = runCatching {
            page.mapDeviceCoordsToPage(0, 0, drawW, drawH, 0, deviceX, deviceY)
        }.getOrNull() ?: return -1
        return runCatching { textPage.textPageGetCharIndexAtPos(p.x, p.y, tolerance, tolerance) }
            .getOrDefault(-1)
    }

    /** Long-press on a word starts a selection and highlights that word. */
    fun startPageSelection(deviceX: Int, deviceY: Int, drawW: Int, drawH: Int) {
        // The page is read before launching, so the selection targets the page shown at the press.
        val index = _page.value
        // Runs on the single PDFium thread, so slot state is only touched there.
        viewModelScope.launch(pdfContext) {
            val p = ensureSlotPage(index) ?: return@launch
            val tp = ensureSlotTextPage(index) ?: return@launch
            val charIndex = charIndexAt(p, tp, deviceX, deviceY, drawW, drawH, tolerance = 14.0)
            if (charIndex < 0) return@launch
            val text = pageText(tp) ?: return@launch
            // A char index can lie beyond the extracted text; such hits are ignored.
            if (charIndex >= text.length) return@launch
            val range = wordRangeAt(text, charIndex) ?: return@launch
            selectionAnchor = range
            selectionRange = range
            _lookup.value = null
            _highlights.value = wordHighlightRects(p, tp, range, drawW, drawH)
        }
    }

    /** Drag after long-press: extends the selection a word at a time. */
    fun updatePageSelection(deviceX: Int, deviceY: Int, drawW: Int, drawH: Int) {
        dragMoves.tryEmit(DragPoint(deviceX, deviceY, drawW, drawH))
    }

    private fun extendSelection(point: DragPoint) {
        val anchor = selectionAnchor ?: return
        val p = slotPage ?: return
        val tp = slotTextPage ?: return
        val charIndex = charIndexAt(p, tp, point.x, point.y, point.drawW, point.drawH, tolerance = 25.0)
        if (charIndex < 0) return
        val text = pageText(tp) ?: return
        if (charIndex >= text.length) return
        // With no word under the finger, the selection extends to the single character.
        val word = wordRangeAt(text, charIndex) ?: charIndex..charIndex
        // Union anchor word ↔ current word (handles dragging up or down).
        val range = minOf(anchor.first, word.first)..maxOf(anchor.last, word.last)
        selectionRange = range
        _highlights.value = wordHighlightRects(p, tp, range, point.drawW, point.drawH)
    }

    /** Finger lifts: freeze the selection and open the panel. */
    fun endPageSelection(deviceX: Int, deviceY: Int, drawW: Int, drawH: Int) {
        viewModelScope.launch(pdfContext) {
            // A null anchor means the long press hit no word, so there is nothing to extend.
            if (selectionAnchor != null) {
                extendSelection(DragPoint(deviceX, deviceY, drawW, drawH))
            }
            val range = selectionRange
            // The final range and draw size are kept for the panel after the drag state is
            // cleared.
            panelSelection = range
            panelDrawW = drawW
            panelDrawH = drawH
            selectionAnchor = null
            selectionRange = null
            val text = slotTextPage?.let(::pageText)
            if (range != null && text != null) {
                // The end is clamped so substring never runs past the text.
                val selected = text.substring(range.first, (range.last + 1).coerceAtMost(text.length))
                // Popup goes above the finger, or below when the finger is in the top half.
                openSelectionPanel(selected, showAtTop = deviceY > drawH / 2)
            } else {
                cancelSelection()
            }
        }
    }

}
