package com.nordaria.reader.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.api.DefinitionFetcher
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.data.HighlightSettings
import com.nordaria.reader.translate.TranslateSettings
import com.nordaria.reader.translate.Translator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Owns the opened publication for one book together with its reader
 * preferences, chrome state, lookup panel, annotations and reading progress.
 * Visual preferences persist to SharedPreferences and are turned into
 * navigator preferences.
 */
class ReaderViewModel(
    private val app: App,
    private val bookId: Long,
) : ViewModel() {

    var publication: Publication? = null
        private set
    var bookTitle: String = ""
        private set
    var initialLocator: Locator? = null
        private set
    var toc: List<Pair<Int, Link>> = emptyList()
        private set

    /**
     * Locator JSON of the in-page selection behind the current lookup panel,
     * used when that selection is highlighted.
     */
    private var pendingSelectionLocator: String? = null

    private val prefsStore: SharedPreferences =
        app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE)

    private val _prefs = MutableStateFlow(loadPrefs())
    val prefs: StateFlow<ReaderPrefs> = _prefs

    private val _chromeVisible = MutableStateFlow(false)
    val chromeVisible: StateFlow<Boolean> = _chromeVisible

    private val _lookup = MutableStateFlow<LookupPanel?>(null)
    val lookup: StateFlow<LookupPanel?> = _lookup

    /** Bookmarks and highlights for this book, kept live for the panels. */
    val annotations = app.database.annotationDao()
        .observeForBook(bookId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Id of the highlight whose menu is currently open. Null = closed.
     * Holding just the id (not the object) keeps the menu on live state.
     */
    private val _activeHighlight = MutableStateFlow<Long?>(null)
    val activeHighlight: StateFlow<Long?> = _activeHighlight

    /** Whether the open highlight's menu is shown at the top. */
    var activeAtTop: Boolean = false
        private set

    fun openHighlight(id: Long, atTop: Boolean) {
        // Close any open lookup first so the two overlays never show together.
        _lookup.value = null
        activeAtTop = atTop
        _activeHighlight.value = id
    }

    fun dismissHighlight() {
        _activeHighlight.value = null
    }

    fun recolorHighlight(id: Long, color: HighlightColor) {
        HighlightSettings.setLastColor(app, color)
        viewModelScope.launch {
            val dao = app.database.annotationDao()
            // A row deleted in the meantime is skipped rather than recreated.
            val current = dao.get(id) ?: return@launch
            dao.setColor(id, color.key, current.locator)
        }
    }

    fun setNote(id: Long, text: String) {
        viewModelScope.launch {
            // Whitespace-only text is stored as null, so an emptied note removes the note instead
            // of saving a blank one.
            app.database.annotationDao().setNote(id, text.trim().ifEmpty { null })
        }
    }

    /**
     * Persists a highlight for the locator behind the open lookup panel.
     * No-op when there is no pending selection locator or no open panel.
     */
    fun addHighlight(color: HighlightColor, onDone: () -> Unit) {
        // Both the locator and an open panel are needed; dismissing the panel clears the locator,
        // so a highlight cannot be saved for a closed selection.
        val locator = pendingSelectionLocator ?: return
        val sel = _lookup.value?.selectedText ?: return
        HighlightSettings.setLastColor(app, color)
        viewModelScope.launch {
            app.database.annotationDao().insert(
                Annotation(
                    bookId = bookId,
                    type = "highlight",
                    locator = locator,
                    text = sel.take(200),
                    color = color.key,
                ),
            )
            // Closing the panel also drops the pending locator, so the same selection cannot be
            // highlighted twice by a repeated tap.
            dismissLookup()
            onDone()
        }
    }

    /** Bookmarks the given locator. */
    fun addBookmark(locator: Locator, onDone: () -> Unit) {
        viewModelScope.launch {
            // Progression runs from 0.0 to 1.0 and is truncated, e.g. 0.457 becomes "45%".
            val pct = locator.locations.totalProgression?.let { "${(it * 100).toInt()}%" }
            app.database.annotationDao().insert(
                Annotation(
                    bookId = bookId,
                    type = "bookmark",
                    locator = locator.toJSON().toString(),
                    text = listOfNotNull(locator.title, pct).joinToString(" — ").ifEmpty { "Bookmark" },
                ),
            )
            onDone()
        }
    }

    fun deleteAnnotation(id: Long) {
        // If the open menu is showing the deleted highlight, close it
        // rather than leaving the menu open on a row that no longer exists.
        if (_activeHighlight.value == id) _activeHighlight.value = null
        viewModelScope.launch { app.database.annotationDao().delete(id) }
    }

    /** Opens the publication from disk. */
    suspend fun ensureOpened(): Boolean {
        // Idempotent: a second call keeps the already opened publication and locator.
        if (publication != null) return true
        val book = app.bookRepository.get(bookId) ?: return false
        val pub = app.bookRepository.openPublication(book.filePath) ?: return false
        publication = pub
        bookTitle = book.title
        // A malformed saved locator is dropped, so the book opens at its start instead of failing.
        initialLocator = book.currentLocatorJson?.let { json ->
            runCatching { Locator.fromJSON(JSONObject(json)) }.getOrNull()
        }
        toc = flattenToc(pub.tableOfContents, 0)
        return true
    }

    private fun flattenToc(links: List<Link>, depth: Int): List<Pair<Int, Link>> =
        links.flatMap { link -> listOf(depth to link) + flattenToc(link.children, depth + 1) }

    fun toggleChrome() {
        _chromeVisible.value = !_chromeVisible.value
    }

    fun hideChrome() {
        _chromeVisible.value = false
    }

    /**
     * Looks the selection up in the bundled dictionary and opens the lookup
     * panel. A single-word miss is reported and then looked up online.
     */
    fun onTextSelected(
        text: String,
        showAtTop: Boolean,
        locatorJson: String? = null,
    ) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // Stored before the coroutine runs, so addHighlight uses this locator even while the
        // dictionary lookup is still pending.
        pendingSelectionLocator = locatorJson
        viewModelScope.launch {
            val repo = app.dictionaryRepository
            // A null normalized form skips the dictionary query entirely.
            val normalized = repo.normalized(trimmed)
            val entries = if (normalized != null) repo.lookup(trimmed) else emptyList()
            // A miss needs a non-null normalized form and a non-null, empty result; a null result
            // from lookup is not a miss and shows an empty panel without going online.
            val miss = normalized != null && entries != null && entries.isEmpty()
            if (miss) app.missReporter.record(normalized!!)
            _lookup.value = LookupPanel(
                selectedText = trimmed,
                entries = entries ?: emptyList(),
                isPhrase = normalized == null,
                showAtTop = showAtTop,
                online = if (miss) OnlineLookup.Loading else OnlineLookup.Idle,
            )
            if (miss) fetchOnlineDefinition(trimmed, normalized!!)
        }
    }

    /**
     * Live online lookup for a bundled-dictionary miss. Updates the panel in
     * place; ignored if the user dismissed or retargeted it.
     */
    private suspend fun fetchOnlineDefinition(selectedText: String, word: String) {
        // Runs inside the coroutine started by onTextSelected, so it is cancelled with
        // viewModelScope.
        val result = app.definitions.fetch(word)
        val current = _lookup.value ?: return
        // The fetch is suspended while the user may have picked new text or closed the panel, so
        // the result is applied only if the same selection is still shown and has no entries yet.
        if (current.selectedText != selectedText || current.entries.isNotEmpty()) return
        _lookup.value = when (result) {
            is DefinitionFetcher.Result.Found ->
                current.copy(entries = listOf(result.entry), online = OnlineLookup.Idle)
            else -> current.copy(online = OnlineLookup.Unavailable)
        }
    }

    /** Machine-translates the selection into the target language set in Settings. */
    fun translateSelection() {
        val current = _lookup.value ?: return
        viewModelScope.launch {
            // The translation state records which text it belongs to, so a stale result can be
            // told apart from the current selection.
            _lookup.value = current.copy(translation = TranslationState.Loading(current.selectedText))
            val result = app.translator.translate(
                current.selectedText,
                TranslateSettings.target(app).code,
            )
            result.onSuccess { translated ->
                _lookup.value = _lookup.value?.copy(
                    translation = TranslationState.Done(current.selectedText, translated),
                )
            }
            result.onFailure { error ->
                _lookup.value = _lookup.value?.copy(
                    translation = TranslationState.Error(
                        current.selectedText,
                        error is Translator.RateLimited,
                    ),
                )
            }
        }
    }

    fun dismissLookup() {
        _lookup.value = null
        pendingSelectionLocator = null
    }

    fun updatePrefs(transform: (ReaderPrefs) -> ReaderPrefs) {
        // The flow is updated before the write, so the UI reflects the change even while apply()
        // persists it asynchronously.
        val updated = transform(_prefs.value)
        _prefs.value = updated
        prefsStore.edit()
            .putFloat("fontSize", updated.fontSize.toFloat())
            .putString("fontFamily", updated.fontFamily)
            .putBoolean("scroll", updated.scroll)
            .putBoolean("eink", updated.eink)
            .putBoolean("noAnimations", updated.noAnimations)
            .putBoolean("volumePageTurn", updated.volumePageTurn)
            .putString("theme", updated.theme)
            .putBoolean("highlightUnderline", updated.underline)
            .apply()
    }

    private fun loadPrefs() = ReaderPrefs(
        fontSize = prefsStore.getFloat("fontSize", 1.0f).toDouble(),
        fontFamily = prefsStore.getString("fontFamily", "default") ?: "default",
        scroll = prefsStore.getBoolean("scroll", false),
        eink = prefsStore.getBoolean("eink", true),
        noAnimations = prefsStore.getBoolean("noAnimations", true),
        volumePageTurn = prefsStore.getBoolean("volumePageTurn", true),
        theme = prefsStore.getString("theme", "light") ?: "light",
        underline = prefsStore.getBoolean("highlightUnderline", false),
    )

    /** Builds the preference set pushed to the navigator. */
    fun epubPreferences(): EpubPreferences {
        val p = _prefs.value
        return EpubPreferences(
            fontFamily = ReaderFonts.toReadium(p.fontFamily),
            fontSize = p.fontSize,
            scroll = p.scroll,
            theme = when (p.theme) {
                "dark" -> Theme.DARK
                "sepia" -> Theme.SEPIA
                else -> Theme.LIGHT
            },
        )
    }

    private val _progressText = MutableStateFlow("")
    val progressText: StateFlow<String> = _progressText

    /** Updates the progress label and saves the reading position. */
    fun saveProgress(locator: Locator) {
        // The label keeps its previous value when the locator carries no total progression.
        locator.locations.totalProgression?.let {
            _progressText.value = "${(it * 100).toInt()}%"
        }
        viewModelScope.launch {
            app.bookRepository.saveProgress(
                bookId,
                locator.toJSON().toString(),
                locator.locations.totalProgression ?: 0.0,
            )
        }
    }

    override fun onCleared() {
        // Releases the publication's resources when the screen's view model is discarded.
        publication?.close()
        publication = null
    }

    class Factory(private val app: App, private val bookId: Long) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ReaderViewModel(app, bookId) as T
    }
}
