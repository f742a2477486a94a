package com.nordaria.reader.reader

import android.graphics.RectF
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.api.DefinitionFetcher
import com.nordaria.reader.data.DictionaryRepository
import com.nordaria.reader.pdf.PdfAnnotation
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.PdfTextPage
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PdfReaderViewModel(val app: App) : ViewModel() {

    private companion object

    private class Found(val annotation: PdfAnnotation, val passage: String)

    /** Single-threaded context for all pdfium calls. */
    private val pdfContext: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // -- Current page slot -----------------------------------------------------
    private var slotPage: PdfPage? = null
    private var slotTextPage: PdfTextPage? = null
    private var slotText: String? = null

    // -- Selection state -------------------------------------------------------
    private val _lookup = MutableStateFlow<LookupPanel?>(null)
    private val lookup: StateFlow<LookupPanel?> = _lookup

    // -- Highlight state -------------------------------------------------------
    private val _highlights = MutableStateFlow<List<RectF>>(emptyList())

    // -- Page text selection ---------------------------------------------------
    @Volatile private var panelSelection: IntRange? = null
    @Volatile private var panelDrawW = 0
    @Volatile private var panelDrawH = 0
    @Volatile private var selectionAnchor: IntRange? = null
    @Volatile private var selectionRange: IntRange? = null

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

    // -- Reflow selection ------------------------------------------------------
    private var reflowAnchor: IntRange? = null
    private val _reflowSelection = MutableStateFlow<IntRange?>(null)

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
            val repo: DictionaryRepository = app.dictionaryRepository
            val entries = repo.lookup(word)
            // Only an empty result, not null, counts as a miss; it is recorded under the
            // repository's normalized key.
            val missKey = if (entries != null && entries.isEmpty()) repo.normalized(word) else null
            if (missKey != null) app.missReporter.record(missKey)
            _lookup.value = LookupPanel(
                selectedText = word,
                entries = entries ?: emptyList(),
                isSentence = false,
                showAtTop = showAtTop,
                onlineLookup = if (missKey != null) OnlineLookup.Loading else OnlineLookup.Idle,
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
                current.copy(entries = listOf(result.entry), onlineLookup = OnlineLookup.Idle)
            else -> current.copy(onlineLookup = OnlineLookup.Unavailable)
        }
    }
}
