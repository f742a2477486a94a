package com.nordaria.reader.reader

import android.graphics.RectF
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.R
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.data.HighlightSettings
import com.nordaria.reader.pdf.PdfAnnotations
import com.nordaria.reader.translate.TranslateSettings
import com.nordaria.reader.translate.Translator
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PdfReaderViewModel(private val app: App, private val bookId: Long) : ViewModel() {

    /** Character range of the current selection on the page, or null when nothing is selected. */
    @Volatile
    private var panelSelection: IntRange? = null

    private val currentPage = MutableStateFlow(0)
    private val lookup = MutableStateFlow<LookupPanel?>(null)
    private val lastHighlights = MutableStateFlow<List<RectF>>(emptyList())
    private val reflowSelection = MutableStateFlow<IntRange?>(null)

    // All PDF work runs on this single thread.
    private val pdfContext: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Translates the text selected in the lookup panel into the target
     * language and shows the result, or the error, in the panel.
     */
    fun translateSelection() {
        val panel = lookup.value ?: return
        viewModelScope.launch {
            // Keeps the selected text visible while loading.
            lookup.value = panel.copy(translation = TranslationState.Loading(panel.selectedText))
            val result = app.translator.translate(
                panel.selectedText,
                TranslateSettings.target(app).code,
            )
            // Reads lookup.value again instead of reusing panel, so a panel dismissed while the
            // request ran stays dismissed and the result is dropped.
            result.onSuccess { meaning ->
                lookup.value = lookup.value?.copy(translation = TranslationState.Done(panel.selectedText, meaning))
            }.onFailure { error ->
                lookup.value = lookup.value?.copy(
                    translation = TranslationState.Error(
                        panel.selectedText,
                        error is Translator.RateLimited,
                    ),
                )
            }
        }
    }

    fun dismissLookup() {
        lookup.value = null
        lastHighlights.value = emptyList()
        reflowSelection.value = null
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
        val page = currentPage.value
        // A blank or whitespace-only note is stored as no note.
        val noteText = note?.trim()?.takeIf { it.isNotEmpty() }
        HighlightSettings.setLastColor(app, color)
        viewModelScope.launch {
            // The file write runs on the single PDF thread; the database insert below still
            // happens when it returns null.
            val written = withContext(pdfContext) {
                writeToFile(page, range, color, noteText)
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
    private fun writeToFile(
        page: Int,
        range: IntRange,
        color: HighlightColor,
        note: String? = null,
    ): WrittenMark? {
        // Each step below returns null on failure, so the highlight is kept only as a database
        // record.
        if (!PdfAnnotations.available) return null
        val slot = ensureSlotPage(page) ?: return null
        val text = ensureSlotTextPage(page) ?: return null
        val rects = pageSpaceRects(text, range)
        if (rects.isEmpty()) return null
        val key = PdfAnnotations.addHighlight(slot, rects, color.webTint, note) ?: return null
        scheduleFileSave()
        return WrittenMark(key, rects)
    }

    /** Bookmarks the current page. */
    fun addBookmark(onDone: () -> Unit) {
        val page = currentPage.value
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
                withContext(pdfContext) { applyNoteToPage(page, key, note) }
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
    private class WrittenMark(val key: String, val quads: List<RectF>)

    private companion object
}
