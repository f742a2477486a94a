package com.nordaria.reader.dictionary

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.api.DefinitionFetcher
import com.nordaria.reader.data.DictionaryRepository
import com.nordaria.reader.reader.LookupPanel
import com.nordaria.reader.reader.OnlineLookup
import com.nordaria.reader.reader.TranslationState
import com.nordaria.reader.translate.TranslateSettings
import com.nordaria.reader.translate.Translator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Backs the Dictionary screen. Lookups run on every query change and are exposed as
 * [StateFlow]s.
 *
 * The query text is the source of truth — the panel ([LookupPanel]) is a *projection* of
 * it: each result carries the `selectedText` it was produced for, and a new panel replaces
 * the old one wholesale. A slow async lookup for an earlier keystroke can finish late, but
 * it gets compared against the current `_panel`'s `selectedText` before publishing, so stale
 * results are simply dropped.
 */
class DictionaryViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as App
    private val repo = app.dictionaryRepository

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    private val _suggestions = MutableStateFlow<List<DictionaryRepository.Suggestion>>(emptyList())
    val suggestions: StateFlow<List<DictionaryRepository.Suggestion>> = _suggestions

    /** Stripword of the highlighted suggestion. */
    private val _selected = MutableStateFlow<String?>(null)
    val selected: StateFlow<String?> = _selected

    private val _panel = MutableStateFlow<LookupPanel?>(null)
    val panel: StateFlow<LookupPanel?> = _panel

    val einkMode: Boolean
        get() = app.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE).getBoolean("eink", true)

    private var job: Job? = null

    fun onQueryChange(text: String) {
        _query.value = text
        job?.cancel()
        job = viewModelScope.launch {
            val suggestions = repo.suggestions(text)
            _suggestions.value = suggestions
            val trimmed = text.trim()
            // Whitespace-only text clears the panel and selection, while suggestions are still
            // computed from the untrimmed text.
            if (trimmed.isEmpty()) {
                _panel.value = null
                _selected.value = null
                return@launch
            }
            val normalized = repo.normalized(trimmed)
            if (normalized == null) {
                // No normalized form: show a suggestion whose stripword matches exactly,
                // otherwise treat the text as a phrase.
                val first = suggestions.firstOrNull { it.stripword == trimmed.lowercase() }
                if (first != null) show(first) else {
                    _selected.value = null
                    _panel.value = panelFor(trimmed, emptyList(), isPhrase = true)
                }
                return@launch
            }
            val entries = repo.lookup(trimmed)
            // Only a suggestion whose stripword equals the normalized form is highlighted; with
            // none, the selection becomes null instead of keeping the previous one.
            _selected.value = suggestions.firstOrNull { it.stripword == normalized }?.stripword
            // A null lookup differs from an empty one: null goes straight to Unavailable with no
            // online attempt, while an empty list goes on to the delayed fetch.
            if (entries == null) {
                _panel.value = panelFor(trimmed, emptyList(), online = OnlineLookup.Unavailable)
                return@launch
            }
            if (entries.isNotEmpty()) {
                _panel.value = panelFor(trimmed, entries)
                return@launch
            }
            // No local entries: try the online lookup after a delay.
            _panel.value = panelFor(trimmed, emptyList(), online = OnlineLookup.Loading)
            // Cancelling the job on every keystroke also cancels this delay, so a query typed
            // within 1200 ms of the previous one never reaches the miss report or the fetch.
            delay(ONLINE_DELAY_MS)
            // Record the miss before fetching online.
            app.missReporter.record(normalized)
            val found = app.definitions.fetch(normalized)
            // A cleared query sets the panel to null, so a finished fetch has nothing to update.
            val current = _panel.value ?: return@launch
            // A new query may have replaced the panel, or a suggestion click may have filled it
            // with entries while the fetch ran; either way this result is for an earlier state and
            // is dropped.
            if (current.selectedText != trimmed || current.entries.isNotEmpty()) return@launch
            _panel.value = if (found is DefinitionFetcher.Result.Found) {
                current.copy(entries = listOf(found.entry), online = OnlineLookup.Idle)
            } else {
                current.copy(online = OnlineLookup.Unavailable)
            }
        }
    }

    fun onSuggestionClick(suggestion: DictionaryRepository.Suggestion) {
        job?.cancel()
        job = viewModelScope.launch { show(suggestion) }
    }

    private suspend fun show(suggestion: DictionaryRepository.Suggestion) {
        val entries = repo.entriesForStripword(suggestion.stripword)
        _selected.value = suggestion.stripword
        // The panel shows the suggestion's word, not the query text, so a late online result for
        // the query no longer matches selectedText.
        _panel.value = panelFor(
            suggestion.word,
            entries ?: emptyList(),
            online = if (entries == null) OnlineLookup.Unavailable else OnlineLookup.Idle,
        )
    }

    fun clear() = onQueryChange("")

    fun translate() {
        val panel = _panel.value ?: return
        // This launch is not stored in job, so a query change does not cancel it; update() drops
        // the result if the panel has moved to other text.
        viewModelScope.launch {
            // The panel captured before launch is copied, so a replacement made in between is
            // overwritten by this Loading state until the next query change.
            _panel.value = panel.copy(translation = TranslationState.Loading(panel.selectedText))
            app.translator.translate(panel.selectedText, TranslateSettings.target(app).code)
                .onSuccess { text ->
                    update(panel.selectedText) { it.copy(translation = TranslationState.Done(panel.selectedText, text)) }
                }.onFailure { e ->
                    update(panel.selectedText) {
                        it.copy(
                            translation = TranslationState.Error(
                                panel.selectedText,
                                rateLimited = e is Translator.RateLimited,
                            ),
                        )
                    }
                }
        }
    }

    /** Apply [transform] only while the panel still targets the same query. */
    private fun update(selectedText: String, transform: (LookupPanel) -> LookupPanel) {
        val current = _panel.value ?: return
        if (current.selectedText == selectedText) _panel.value = transform(current)
    }

    private fun panelFor(
        text: String,
        entries: List<DictionaryRepository.Entry>,
        isPhrase: Boolean = false,
        online: OnlineLookup = OnlineLookup.Idle,
    ) = LookupPanel(text, entries, isPhrase, true, online = online)

    private companion object {
        /** Delay before the online lookup, so fast typing doesn't hit the network. */
        const val ONLINE_DELAY_MS = 1200L
    }
}
