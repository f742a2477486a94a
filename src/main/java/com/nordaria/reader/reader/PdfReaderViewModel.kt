package com.nordaria.reader.reader

import android.content.Context
import android.content.SharedPreferences
import android.graphics.RectF
import android.os.ParcelFileDescriptor
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.pdf.PdfAnnotation
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.PdfTextPage
import io.legere.pdfiumandroid.PdfiumCore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PdfReaderViewModel(
    private val app: App,
    private val bookId: Long,
) : ViewModel() {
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
    private val pageCache = object : LruCache<String, RenderResult>(
        (Runtime.getRuntime().maxMemory() / 4).coerceIn(24 * 1024 * 1024L, 128 * 1024 * 1024L).toInt()
    ) {
        // Sizes are in bytes, so they are measured in the same unit as the budget above.
        override fun sizeOf(key: String, value: RenderResult): Int = value.bitmap.byteCount
    }
    // Per-key in-flight work, guarded by [inFlightLock].
    private val inFlight = HashMap<String, Deferred<Any?>>()
    private val inFlightLock = kotlinx.coroutines.sync.Mutex()
    // Small separate cache for reflow text (cheaper than bitmaps).
    private val reflowCache = LruCache<Int, String>(32)

    // Drag moves keep only the latest point; handled one at a time on pdfContext.
    private val dragMoves = MutableSharedFlow<DragPoint>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        // Collecting on pdfContext serializes applyDrag with all other native work. Because the
        // buffer drops the oldest point, emitting a drag never suspends.
        viewModelScope.launch(pdfContext) {
            dragMoves.collect { point -> applyDrag(point) }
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
            val doc = core.newDocument(pfd)
            // State is assigned only after every open step succeeds. If a step throws, document
            // stays null and the next call tries again.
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
            windowPages(index).forEach { p ->
                if (p in 0 until pageCount) runCatching { renderShared(p, viewW, viewH, fitWidth, false) }
            }
        }
    }

    /** Runs [work] on [pdfContext], joining a request already running under the same [key]. */
    internal suspend fun <T> shared(key: String, work: () -> T): T {
        val job = inFlightLock.withLock {
            // The work runs in viewModelScope rather than the caller's scope, so one caller being
            // cancelled doesn't cancel work that other callers are still awaiting. The entry is
            // created and stored under the same lock, so two callers with the same key never start
            // the work twice.
            inFlight[key] ?: viewModelScope.async(pdfContext) {
                try {
                    work()
                } finally {
                    // The key is removed when the work finishes or fails, so a later call with the
                    // same key runs the work again. Results are kept only by whatever cache the
                    // caller uses.
                    inFlightLock.withLock { inFlight.remove(key) }
                }
            }.also { inFlight[key] = it }
        }
        // Every caller sharing a key must expect the same result type. Otherwise the cast fails at
        // the caller, not here.
        @Suppress("UNCHECKED_CAST")
        return job.await() as T
    }

}
