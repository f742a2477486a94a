package com.nordaria.reader.reader

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.R
import com.nordaria.reader.api.DefinitionFetcher
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.data.HighlightSettings
import com.nordaria.reader.pdf.PdfAnnotation
import com.nordaria.reader.pdf.PdfAnnotations
import com.nordaria.reader.translate.TranslateSettings
import com.nordaria.reader.translate.Translator
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.PdfTextPage
import io.legere.pdfiumandroid.PdfiumCore
import io.legere.pdfiumandroid.api.Bookmark
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PdfReaderViewModel(
    internal val app: App,
    internal val bookId: Long,
) : ViewModel() {
    class Factory(private val app: App, private val bookId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PdfReaderViewModel(app, bookId) as T
    }

    private companion object {
        const val TAG = "PdfReader"
        const val FILE_SAVE_DELAY_MS = 1500L
    }

    /** An annotation found in the PDF file together with the text it covers. */
    private class Found(val annotation: PdfAnnotation, val passage: String)

    /** A database row mirroring a file annotation, identified by [key]. */
    private class Mirrored(val row: Annotation, val key: String, val madeHere: Boolean)

    private val _page = MutableStateFlow(0)
    val page: StateFlow<Int> = _page
    /**
     * Stays 0 until the document opens, so renderPage rejects every index before then.
     */
    var pageCount: Int = 0
        private set
    var bookTitle: String = ""
        private set

    private val _chromeVisible = MutableStateFlow(false)
    val chromeVisible: StateFlow<Boolean> = _chromeVisible

    // ---- Lookup ----
    private val _lookup = MutableStateFlow<LookupPanel?>(null)
    val lookup: StateFlow<LookupPanel?> = _lookup

    /** Annotation rows stored for this book. */
    val annotations: StateFlow<List<Annotation>> =
        app.database.annotationDao().observeForBook(bookId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Highlight rects to paint. */
    private val _highlights = MutableStateFlow<List<RectF>>(emptyList())
    val highlights: StateFlow<List<RectF>> = _highlights

    // ---- Annotation browsing ----
    private val _savedHighlights = MutableStateFlow<List<SavedHighlight>>(emptyList())
    val savedHighlights: StateFlow<List<SavedHighlight>> = _savedHighlights
    private val _pageNotes = MutableStateFlow<List<PageNote>>(emptyList())
    val pageNotes: StateFlow<List<PageNote>> = _pageNotes
    /** Selected text range on the reflow page. */
    private val _reflowSelection = MutableStateFlow<IntRange?>(null)
    val reflowSelection: StateFlow<IntRange?> = _reflowSelection

    // ---- Persisted reader preferences (each setting saved immediately on change) ----
    private val readerPrefs: SharedPreferences = app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE)
    private fun loadPrefs() = PdfPrefs(
        reflow = readerPrefs.getBoolean("pdfReflow", false),
        fitWidth = readerPrefs.getBoolean("pdfFitWidth", false),
        fontScale = readerPrefs.getFloat("pdfFontScale", 1.0f),
        theme = readerPrefs.getString("theme", "light") ?: "light",
        eink = readerPrefs.getBoolean("eink", true),
        volumePageTurn = readerPrefs.getBoolean("volumePageTurn", true),
    )
    private val _prefs = MutableStateFlow(loadPrefs())
    val prefs: StateFlow<PdfPrefs> = _prefs
    fun updatePrefs(transform: (PdfPrefs) -> PdfPrefs) {
        val p = transform(_prefs.value)
        _prefs.value = p
        // The state flow updates immediately, while apply() writes to disk asynchronously.
        readerPrefs.edit()
            .putBoolean("pdfReflow", p.reflow)
            .putBoolean("pdfFitWidth", p.fitWidth)
            .putFloat("pdfFontScale", p.fontScale)
            .putString("theme", p.theme)
            .putBoolean("eink", p.eink)
            .putBoolean("volumePageTurn", p.volumePageTurn)
            .apply()
    }
    fun toggleFitWidth() = updatePrefs { it.copy(fitWidth = !it.fitWidth) }
    val volumePageTurn: Boolean get() = _prefs.value.volumePageTurn

    // ---- PDFium state (touched ONLY on the dedicated [pdfContext] thread) ----
    // All native work runs through this single-thread dispatcher, so native calls are strictly
    // serialized. [shared] and [inFlight] additionally coalesce duplicate requests so a page
    // being prefetched isn't rendered/extracted twice.
    private var pdfium: PdfiumCore? = null
    // Opened in [ensureOpened].
    private var descriptor: ParcelFileDescriptor? = null
    private var document: PdfDocument? = null
    private var bookFile: File? = null
    private var outlineCache: List<OutlineEntry>? = null
    private val pdfExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "pdfium") }
    private val pdfContext: ExecutorCoroutineDispatcher = pdfExecutor.asCoroutineDispatcher()

    // ---- PdfPage navigation state (touched ONLY on pdfContext) ----
    private var slotPage: PdfPage? = null
    private var slotTextPage: PdfTextPage? = null
    private var slotText: String? = null
    /**
     * -1 means no page is held in the slot.
     */
    private var slotIndex = -1

    // ---- Selection state ----
    @Volatile private var panelSelection: IntRange? = null
    @Volatile private var selectionAnchor: IntRange? = null
    @Volatile private var selectionRange: IntRange? = null
    private var reflowAnchor: IntRange? = null
    @Volatile private var panelDrawW = 0
    @Volatile private var panelDrawH = 0
    val canHighlight: Boolean get() = panelSelection != null

    // ---- Background jobs ----
    private var prefetchJob: Job? = null
    private var searchJob: Job? = null
    private var fileSaveJob: Job? = null
    @Volatile private var fileDirty = false

    // Memory-aware render cache shared across window pages.
    // Keyed by [cacheKey] so a layout change doesn't serve a stale bitmap.
    internal val pageCache = PageCache(
        (Runtime.getRuntime().maxMemory() / 4).coerceIn(24 * 1024 * 1024L, 128 * 1024 * 1024L).toInt()
    )
    // Per-key in-flight work, guarded by [inFlightLock].
    internal val inFlight = HashMap<String, Deferred<Any?>>()
    internal val inFlightLock = Mutex()
    // Small separate cache for reflow text (cheaper than bitmaps).
    internal val reflowCache = LruCache<Int, String>(32)

    // Drag moves keep only the latest point; handled one at a time on pdfContext.
    private val dragMoves = MutableSharedFlow<DragPoint>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        // Collecting on pdfContext serializes extendSelection with all other native work. Because the
        // buffer drops the oldest point, emitting a drag never suspends.
        viewModelScope.launch(pdfContext) {
            dragMoves.collect(DragPointCollector(this@PdfReaderViewModel))
        }
    }

    // ---- Search ----
    private val _searchResults = MutableStateFlow<List<SearchHit>>(emptyList())
    val searchResults: StateFlow<List<SearchHit>> = _searchResults
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching

    private val syncedPages: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * For example, page 3 at 1080×1920 with fit-width gives "3:1080:1920:w".
     */
    internal fun cacheKey(index: Int, viewW: Int, viewH: Int, fitWidth: Boolean): String =
        "$index:$viewW:$viewH:${if (fitWidth) "w" else "page"}"

    /**
     * Opens the document on [pdfContext] once. Returns false if it couldn't be opened.
     * Also restores the saved page from the book's progress locator.
     */
    suspend fun ensureOpened(): Boolean = withContext(pdfContext) {
        // Already open.
        if (document != null) return@withContext true
        // An unknown book returns false without caching anything, so a later call looks it up
        // again.
        val book = app.bookRepository.get(bookId) ?: return@withContext false
        bookTitle = book.title
        runCatching {
            val core = PdfiumCore()
            val file = File(book.filePath)
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val doc = runCatching { core.newDocument(pfd) }.onFailure { pfd.close() }.getOrThrow()
            // State is assigned only after every open step succeeds. If a step throws, document
            // stays null (a descriptor opened for it is closed) and the next call tries again.
            pdfium = core; descriptor = pfd; document = doc; bookFile = file; pageCount = doc.pageCount
            // A missing locator, malformed JSON or absent "page" falls back to 0. The value is
            // clamped to the document, so page 50 in a 40-page file becomes 39. With zero pages
            // the range is 0..0.
            _page.value = (book.currentLocatorJson?.let { runCatching { JSONObject(it).optInt("page", 0) }.getOrNull() ?: 0 } ?: 0)
                .coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        }.isSuccess
    }

    /** Render [index] to a bitmap sized to exactly [viewW]×[viewH] (fit or fit-width).
     *  Returns null for an empty viewport or a page out of range. */
    suspend fun renderPage(
        index: Int, viewW: Int, viewH: Int, fitWidth: Boolean,
    ): RenderResult? {
        // Reject empty viewports and out-of-range pages before any native call.
        if (viewW <= 0 || viewH <= 0 || index !in 0 until pageCount) return null
        // File highlights for this page are synced before it is drawn.
        syncFileHighlights(index)
        return renderShared(index, viewW, viewH, fitWidth, true)
    }

    /** Renders the pages around [index] in the background so paging is warm. */
    fun prefetchAround(index: Int, viewW: Int, viewH: Int, fitWidth: Boolean) {
        if (viewW <= 0 || viewH <= 0) return
        // Only the latest prefetch keeps running; work already in shared() is still reused via inFlight.
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch {
            PrefetchAroundTask(index, this@PdfReaderViewModel, viewW, viewH, fitWidth).run(this)
        }
    }

    /** Runs [work] on [pdfContext], joining a request already running under the same [key]. */
    internal suspend fun <T> shared(key: String, work: () -> T): T {
        val job = inFlightLock.withLock {
            // The work runs in viewModelScope rather than the caller's scope, so one caller being
            // cancelled doesn't cancel work that other callers are still awaiting. The entry is
            // created and stored under the same lock, so two callers with the same key never start
            // the work twice.
            // The key is removed when the work finishes or fails, so a later call with the
            // same key runs the work again. Results are kept only by whatever cache the
            // caller uses.
            inFlight[key] ?: viewModelScope.async(pdfContext) {
                runSharedJob(work, this@PdfReaderViewModel, key)
            }.also { inFlight[key] = it }
        }
        // Every caller sharing a key must expect the same result type. Otherwise the cast fails at
        // the caller, not here.
        @Suppress("UNCHECKED_CAST")
        return job.await() as T
    }

    internal data class DragPoint(val x: Int, val y: Int, val drawW: Int, val drawH: Int)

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
            val borrowed = keepOpen || slotIndex == index
            val pdfPage = if (borrowed) ensureSlotPage(index) else doc.openPage(index)
            if (pdfPage == null) return null
            try {
                // Clamped to 1 so the scale division below never divides by zero.
                val w = pdfPage.pageWidthPoint.coerceAtLeast(1)
                val h = pdfPage.pageHeightPoint.coerceAtLeast(1)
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
                pdfPage.renderPageBitmap(bitmap, 0, 0, bmpW, bmpH)
                RenderResult(bitmap, bmpW, bmpH).also {
                    pageCache.put(cacheKey(index, viewW, viewH, fitWidth), it)
                }
            } finally {
                // Only a page opened here is closed; the slot page stays open for later text and
                // selection calls on the same page.
                if (!borrowed) runCatching { pdfPage.close() }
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
            PrefetchReflowTask(index, this@PdfReaderViewModel).run(this)
        }
    }

    /**
     * Reflowed text of [index]: lines are rejoined into paragraphs.
     * Null when the page has no letters or digits.
     */
    internal fun reflowNow(index: Int): String? = runCatching {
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
        viewModelScope.launch { SaveProgressTask(index, this@PdfReaderViewModel).run() }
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

    internal fun extendSelection(point: DragPoint) {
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

    /** Extends the current panel selection to the enclosing sentence(s). */
    fun expandSelectionToSentence() {
        val sel = panelSelection ?: return
        val panel = _lookup.value ?: return
        // All pdfium access runs on the single-threaded pdfContext.
        viewModelScope.launch(pdfContext) {
            val pdfPage = slotPage ?: return@launch
            val tp = slotTextPage ?: return@launch
            val text = pageText(tp) ?: return@launch

            // A period counts as a sentence end only when followed by whitespace or the end of
            // text, so "3.14" or "e.g" inside a token does not split a sentence.
            fun endsSentence(i: Int) =
                text[i] in ".!?" && (i + 1 >= text.length || text[i + 1].isWhitespace())

            var start = sel.first.coerceIn(0, text.length - 1)
            // Walks back to just after the previous sentence terminator, then skips the whitespace
            // that follows it.
            while (start > 0 && !endsSentence(start - 1)) start--
            while (start < text.length - 1 && text[start].isWhitespace()) start++

            var end = sel.last.coerceIn(0, text.length - 1)
            // Stops on the terminator itself, so the closing punctuation is included in the range.
            while (end < text.length - 1 && !endsSentence(end)) end++

            val range = start..end
            // An unchanged range returns without redrawing highlights or reopening the panel.
            if (range == sel) return@launch
            panelSelection = range
            // Reads both volatile sizes once so the highlight mapping uses one consistent pair.
            val (drawW, drawH) = panelDrawW to panelDrawH
            _highlights.value = wordHighlightRects(pdfPage, tp, range, drawW, drawH)
            // minOf keeps the substring end within the text when the range reaches the last
            // character.
            val phrase = text.substring(range.first, minOf(range.last + 1, text.length))
            // Keeps the panel position captured before the coroutine started.
            openSelectionPanel(phrase, panel.showAtTop)
        }
    }


    // -- Reflow mode -----------------------------------------------------------

    /** Starts a reflow word selection anchored at the word under [charIndex]. */
    fun startReflowSelection(text: String, charIndex: Int): Boolean {
        // wordRangeAt indexes text directly, so out-of-range indices are rejected first.
        if (charIndex !in text.indices) return false
        val anchor = wordRangeAt(text, charIndex) ?: return false
        reflowAnchor = anchor
        _reflowSelection.value = anchor
        _lookup.value = null
        return true
    }

    /** Extends the reflow selection to include the word under [charIndex]. */
    fun updateReflowSelection(text: String, charIndex: Int) {
        val anchor = reflowAnchor ?: return
        if (text.isEmpty()) return
        // Clamps a drag that lands past either end of the text.
        val idx = charIndex.coerceIn(0, text.length - 1)
        // A non-word character extends the selection by that single character.
        val word = wordRangeAt(text, idx) ?: idx..idx
        // Union of anchor and current word, whichever way the drag goes: anchor 10..14 and word
        // 3..6 give 3..14.
        _reflowSelection.value = minOf(anchor.first, word.first)..maxOf(anchor.last, word.last)
    }

    /** Ends the reflow selection and opens the dictionary panel over it. */
    fun endReflowSelection(text: String, showAtTop: Boolean) {
        reflowAnchor = null
        val range = _reflowSelection.value ?: return
        val phrase = text.substring(range.first, minOf(range.last + 1, text.length))
        openSelectionPanel(phrase, showAtTop)
    }

    /** Clears any in-progress or completed selection and its highlight. */
    fun cancelSelection() {
        selectionAnchor = null
        selectionRange = null
        reflowAnchor = null
        // While a panel is open, its highlight and reflow selection stay visible; only the
        // in-progress anchors are cleared.
        if (_lookup.value == null) {
            _highlights.value = emptyList()
            _reflowSelection.value = null
        }
    }

    // -- Lookup ---------------------------------------------------------------

    /**
     * Builds the selection panel for [selected]: a single normalized word becomes a word
     * lookup; anything longer becomes a context sentence.
     */
    private fun openSelectionPanel(selected: String, showAtTop: Boolean) {
        // Collapses whitespace runs to single spaces and caps the phrase at 500 characters.
        val normalized = selected.replace(Regex("\\s+"), " ").trim().take(500)
        if (normalized.isEmpty()) { cancelSelection(); return }

        val firstLetter = normalized.indexOfFirst { it.isLetter() }
        val lastLetter = normalized.indexOfLast { it.isLetter() }
        val singleWord = normalized.none { it.isWhitespace() } && firstLetter != -1
        // Trims leading and trailing non-letters, so "(word)," looks up "word"; inner apostrophes
        // or hyphens stay.
        val wordSelection = if (singleWord && lastLetter >= firstLetter) {
            normalized.substring(firstLetter, lastLetter + 1)
        } else null

        if (wordSelection != null) {
            lookupWord(wordSelection, showAtTop)
        } else {
            _lookup.value = LookupPanel(normalized, emptyList(), true, showAtTop)
        }
    }

    private fun wordHighlightRects(
        page: PdfPage, textPage: PdfTextPage, range: IntRange, drawW: Int, drawH: Int,
    ): List<RectF> = toDeviceRects(page, pageSpaceRects(textPage, range), drawW, drawH)

    /** Per-line page-space rects covering [range]; empty if pdfium cannot supply them. */
    private fun pageSpaceRects(textPage: PdfTextPage, range: IntRange): List<RectF> = runCatching {
        // The range is inclusive: 5..9 covers 5 characters.
        val charCount = range.last - range.first + 1
        val count = textPage.textPageCountRects(range.first, charCount)
        (0 until count).mapNotNull { textPage.textPageGetRect(it) }
    }.getOrDefault(emptyList())

    /** Converts page-space rects to device pixels for a [drawW]×[drawH] bitmap. */
    private fun toDeviceRects(
        page: PdfPage, rects: List<RectF>, drawW: Int, drawH: Int,
    ): List<RectF> = runCatching {
        rects.map { r ->
            val a = page.mapPageCoordsToDevice(0, 0, drawW, drawH, 0, r.left.toDouble(), r.top.toDouble())
            val b = page.mapPageCoordsToDevice(0, 0, drawW, drawH, 0, r.right.toDouble(), r.bottom.toDouble())
            // The mapped corners can come out swapped on either axis, so each rect is rebuilt from
            // min and max.
            RectF(minOf(a.x, b.x).toFloat(), minOf(a.y, b.y).toFloat(), maxOf(a.x, b.x).toFloat(), maxOf(a.y, b.y).toFloat())
        }
    }.getOrDefault(emptyList())

    /** Page Unicode text, cached in [slotText]; null when the page has no text layer. */
    private fun pageText(textPage: PdfTextPage): String? {
        slotText?.let { return it }
        val total = textPage.textPageCountChars()
        if (total <= 0) return null
        val text = textPage.textPageGetText(0, total) ?: return null
        slotText = text
        return text
    }

    /**
     * Straight and curly apostrophes and hyphens keep "don't" or "well-known" as one word.
     */
    private fun isWordChar(ch: Char): Boolean =
        ch.isLetter() || ch == '\'' || ch == '\u2019' || ch == '-'

    private fun wordRangeAt(text: String, index: Int): IntRange? {
        if (!isWordChar(text[index])) return null
        var start = index
        while (start > 0 && isWordChar(text[start - 1])) start--
        var end = index
        while (end < text.length - 1 && isWordChar(text[end + 1])) end++
        return start..end
    }

    private fun lookupWord(word: String, showAtTop: Boolean) {
        viewModelScope.launch {
            val repo = app.dictionaryRepository
            val entries = repo.lookup(word)
            // Only an empty result, not null, counts as a miss; it is recorded under the
            // repository's normalized key.
            val missKey = if (entries != null && entries.isEmpty()) repo.normalized(word) else null
            if (missKey != null) app.missReporter.record(missKey)
            _lookup.value = LookupPanel(
                selectedText = word,
                entries = entries ?: emptyList(),
                isPhrase = false,
                showAtTop = showAtTop,
                online = if (missKey != null) OnlineLookup.Loading else OnlineLookup.Idle,
            )
            if (missKey != null) fetchOnlineDefinition(word, missKey)
        }
    }

    /**
     * selectedText is the displayed word used to match the panel; word is the normalized key sent
     * online.
     */
    private suspend fun fetchOnlineDefinition(selectedText: String, word: String) {
        val result = app.definitions.fetch(word)
        val current = _lookup.value ?: return
        // Drops a late result if the panel now shows another selection or already has entries.
        if (current.selectedText != selectedText || current.entries.isNotEmpty()) return
        _lookup.value = when (result) {
            is DefinitionFetcher.Result.Found ->
                current.copy(entries = listOf(result.entry), online = OnlineLookup.Idle)
            else -> current.copy(online = OnlineLookup.Unavailable)
        }
    }

    /**
     * Translates the text selected in the lookup panel into the target
     * language and shows the result, or the error, in the panel.
     */
    fun translateSelection() {
        val panel = lookup.value ?: return
        viewModelScope.launch {
            // Keeps the selected text visible while loading.
            _lookup.value = panel.copy(translation = TranslationState.Loading(panel.selectedText))
            val result = app.translator.translate(
                panel.selectedText,
                TranslateSettings.target(app).code,
            )
            // Reads lookup.value again instead of reusing panel, so a panel dismissed while the
            // request ran stays dismissed and the result is dropped.
            result.onSuccess { meaning ->
                _lookup.value = lookup.value?.copy(translation = TranslationState.Done(panel.selectedText, meaning))
            }.onFailure { error ->
                _lookup.value = lookup.value?.copy(
                    translation = TranslationState.Error(
                        panel.selectedText,
                        error is Translator.RateLimited,
                    ),
                )
            }
        }
    }

    fun dismissLookup() {
        _lookup.value = null
        _highlights.value = emptyList()
        _reflowSelection.value = null
        panelSelection = null
    }

    /**
     * Saves the selection as a highlight in [color] with an optional [note].
     * [onDone] reports whether the mark was also written into the file itself;
     * the record is stored either way.
     */
    fun addHighlight(color: HighlightColor, note: String? = null, onDone: (Boolean) -> Unit) {
        // With no selection, panel or text this returns without calling onDone.
        val range = panelSelection ?: return
        val panel = lookup.value ?: return
        val text = panel.selectedText ?: return
        val page = _page.value
        // A blank or whitespace-only note is stored as no note.
        val noteText = note?.trim()?.takeIf { it.isNotEmpty() }
        HighlightSettings.setLastColor(app, color)
        viewModelScope.launch {
            // The file write runs on the single PDF thread; the database insert below still
            // happens when it returns null.
            val written = withContext(pdfContext) {
                AddHighlightWriteTask(this@PdfReaderViewModel, page, range, color, noteText.orEmpty()).run()
            }
            // IntRange.last is inclusive, so a selection of characters 10..14 is stored as start
            // 10 and end 14.
            val locator = JSONObject().put("page", page).put("start", range.first).put("end", range.last)
            // pdfKey is stored only when the mark reached the file; setNote relies on it to find
            // the mark when mirroring note text.
            if (written != null) {
                locator.put("pdfKey", written.key)
                locator.put("quads", quadsJson(written.quads))
            }
            app.database.annotationDao().insert(
                Annotation(
                    bookId = bookId,
                    type = "highlight",
                    locator = locator.toString(),
                    text = text.take(200),
                    note = noteText,
                    color = color.key,
                ),
            )
            // The panel closes only after the record is saved.
            dismissLookup()
            onDone(written != null)
        }
    }

    /**
     * Writes a highlight annotation over [range] into the page's PDF and
     * returns its key and quads, or null when it could not be written.
     */
    internal fun writeToFile(
        page: Int,
        range: IntRange,
        color: HighlightColor,
        note: String? = null,
    ): WrittenMark? {
        // Each step below returns null on failure, so the highlight is kept only as a database
        // record.
        if (!PdfAnnotations.available) return null
        val slot = ensureSlotPage(page) ?: return null
        val textPage = ensureSlotTextPage(page) ?: return null
        val rects = pageSpaceRects(textPage, range)
        if (rects.isEmpty()) return null
        val key = PdfAnnotations.addHighlight(slot, rects, color.webTint, note) ?: return null
        scheduleFileSave()
        return WrittenMark(key, rects)
    }

    /** Bookmarks the current page. */
    fun addBookmark(onDone: () -> Unit) {
        val page = _page.value
        viewModelScope.launch {
            app.database.annotationDao().insert(
                Annotation(
                    bookId = bookId,
                    type = "bookmark",
                    locator = JSONObject().put("page", page).toString(),
                    text = app.getString(R.string.pdf_page_label, page + 1),
                ),
            )
            onDone()
        }
    }

    /**
     * Sets the text of [annotation]. Blank text deletes a standalone note
     * and clears the note of any other annotation.
     */
    fun setNote(annotation: Annotation, text: String) {
        val note = text.trim()
        if (annotation.type == "note" && note.isEmpty()) {
            deleteAnnotation(annotation.id)
            return
        }
        viewModelScope.launch {
            // Mirror the text into the file when the mark was written there.
            val locator = runCatching { JSONObject(annotation.locator) }.getOrNull()
            val key = locator?.optString("pdfKey")?.takeIf { it.isNotEmpty() }
            // A missing page reads as -1, which is never mirrored into the file.
            val page = locator?.optInt("page", -1) ?: -1
            if (key != null && page >= 0) {
                withContext(pdfContext) { SetNoteTask(this@PdfReaderViewModel, page, key, note).run() }
            }
            val dao = app.database.annotationDao()
            if (annotation.type == "note") {
                // Note text is capped at 2000 characters.
                dao.setText(annotation.id, note.take(2000))
            } else {
                // Cleared text is stored as null rather than an empty note.
                dao.setNote(annotation.id, note.takeIf { it.isNotEmpty() })
            }
        }
    }

    /** Key and quads of a highlight written into the PDF file. */
    internal class WrittenMark(val key: String, val quads: List<RectF>)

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
                    DeleteAnnotationTask(this@PdfReaderViewModel, page, key).run()
                }
            }
            dao.delete(id)
        }
    }

    /** Remove an annotation from the open document, saving the file when it was there. */
    internal fun removeFromFile(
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
                        val result = RecolorHighlightTask(this@PdfReaderViewModel, page, locator, key, color, annotation).run()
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
    internal fun rangeQuads(
        index: Int,
        page: PdfPage,
        locator: JSONObject,
    ): List<RectF> {
        // A locator without start or end gives no quads.
        val range = runCatching { IntRange(locator.getInt("start"), locator.getInt("end")) }.getOrNull() ?: return emptyList()
        // The slot's text page is reused rather than opened a second time, and it stays open
        // afterwards.
        val shared = index == slotIndex
        val textPage = if (shared) ensureSlotTextPage(index) else runCatching { page.openTextPage() }.getOrNull()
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

    /** A highlight on the current page: either its saved quads or a char range to map through the text page. */
    private class Mark(
    val id: Long,
    val quads: List<RectF>,
    val range: IntRange?,
    val color: HighlightColor,
    )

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
                for (index in 0 until pageCount) {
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
                    // new list each time it grows. A search replaced mid-page publishes nothing.
                    if (perPage > 0 && isActive) _searchResults.value = hits.toList()
                    // The cap is checked only after a whole page, so up to 319 hits can be kept
                    // (299 plus 20).
                    if (hits.size >= 300) break
                }
            } finally {
                // A cancelled scan leaves the flag to whatever replaced or cleared it.
                if (isActive) _searching.value = false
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
            val pdfPage = ensureSlotPage(pageIdx)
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
                    toDeviceRects(pdfPage, pageSpace, drawW, drawH).map { SavedHighlight(m.id, it, m.color) }
                }
            }.getOrDefault(emptyList())
            _pageNotes.value = runCatching {
                notes.mapNotNull { (ann, pageSpace, color) ->
                    toDeviceRects(pdfPage, listOf(pageSpace), drawW, drawH).firstOrNull()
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

    /**
     * Read the PDF's own annotations and sync them into the app's annotation
     * list, once per book: a new one is imported, an existing one has its
     * comment refreshed, one no longer in the file is removed. A no-op where
     * [PdfAnnotations] is unavailable.
     */
    fun importFileHighlightsOnce() {
        if (!PdfAnnotations.available) return
        val key = "pdfAnnots.$bookId"
        // The flag is written only after every page is synced, so a cancelled run imports again on
        // the next call.
        if (readerPrefs.getBoolean(key, false)) return
        viewModelScope.launch {
            for (i in 0 until pageCount) {
                // Returning here skips writing the flag below, leaving the import to be retried.
                if (!isActive) return@launch
                // Each page is synced at most once.
                if (syncedPages.add(i)) {
                    syncPage(i)
                }
            }
            readerPrefs.edit().putBoolean(key, true).apply()
        }
    }

    private suspend fun syncPage(index: Int) {
        val dao = app.database.annotationDao()
        val mirrored = dao.forBook(bookId).mapNotNull { a ->
            if (a.type == "bookmark") return@mapNotNull null
            val loc = runCatching { JSONObject(a.locator) }.getOrNull() ?: return@mapNotNull null
            if (loc.optInt("page", -1) != index) return@mapNotNull null
            // Rows without a pdfKey are skipped, so this sync never deletes or refreshes them.
            val k = loc.optString("pdfKey").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Imported rows carry no "start" in their locator, so only rows made in the app count
            // as madeHere.
            Mirrored(a, k, madeHere = loc.has("start"))
        }

        // The single-thread dispatcher keeps file reads one at a time.
        val found = withContext(pdfContext) { readFileAnnotations(index) }
        val fileKeys = found.map { it.annotation.key }.toSet()

        // Removed in the file → remove here (rows made in the app are kept).
        mirrored.filter { !it.madeHere && it.key !in fileKeys }.forEach { dao.delete(it.row.id) }

        val byKey = mirrored.associateBy { it.key }
        for (f in found) {
            val m = byKey[f.annotation.key]
            if (m == null) import(index, f) else refresh(m, f)
        }
    }

    /** Reconcile an existing mirror with its file annotation: a note's text,
     *  or a highlight's note, follows the file's comment. */
    private suspend fun refresh(m: Mirrored, f: Found) {
        // Rows made in the app are never overwritten from the file.
        if (m.madeHere) return
        // A blank comment becomes null, so a highlight's note is cleared, while a note's text is
        // kept.
        val text = f.annotation.contents?.trim()?.takeIf { it.isNotEmpty() }
        val dao = app.database.annotationDao()
        if (m.row.type == "note") {
            // Text is capped at 2000 characters, the same limit import applies.
            if (text != null && text != m.row.text) dao.setText(m.row.id, text.take(2000))
        } else if (text != m.row.note) {
            dao.setNote(m.row.id, text)
        }
    }

    private suspend fun import(index: Int, f: Found) {
        val a = f.annotation
        val loc = JSONObject()
            .put("page", index)
            .put("pdfKey", a.key)
            .put("quads", quadsJson(a.quads)).toString()
        // The file's colour is snapped to the nearest palette entry.
        val color = HighlightColor.nearestTo(a.argb).key
        val text = a.contents?.trim()?.takeIf { it.isNotEmpty() }
        if (a.isNote) {
            // "type note": only with a comment; its text is the note.
            if (text != null) app.database.annotationDao().insert(
                Annotation(bookId = bookId, type = "note", locator = loc, text = text.take(2000), color = color)
            )
        } else {
            // A plain highlight, or "markup with reply" (text + note).
            app.database.annotationDao().insert(
                Annotation(
                    bookId = bookId, type = "highlight", locator = loc,
                    text = f.passage.ifBlank { text.orEmpty() }.ifBlank { app.getString(R.string.pdf_page_label, index + 1) }.take(200),
                    note = text, color = color,
                )
            )
        }
    }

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
            delay(FILE_SAVE_DELAY_MS)
            withContext(pdfContext) { ScheduleFileSaveTask(this@PdfReaderViewModel).run() }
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
            Log.w(TAG, "highlights stayed out of ${file.name}")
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

    /** A saved highlight: its [id], its page [rect] and its [color]. */
    data class SavedHighlight(val id: Long, val rect: RectF, val color: HighlightColor)

    /** A search hit: the [page] it was found on and a text [snippet]. */
    data class SearchHit(val page: Int, val snippet: String)

    /** A page note: its [rect], its [color] and its [text]. */
    data class PageNote(val id: Long, val rect: RectF, val color: HighlightColor, val text: String)

    /** Reader display preferences. */
    data class PdfPrefs(
        val reflow: Boolean = false,
        val fitWidth: Boolean = false,
        val fontScale: Float = 1f,
        val theme: String = "light",
        val eink: Boolean = true,
        val volumePageTurn: Boolean = true,
    )

    /** A rendered page bitmap plus its draw size. */
    data class RenderResult(val bitmap: Bitmap, val drawW: Int, val drawH: Int)

}
