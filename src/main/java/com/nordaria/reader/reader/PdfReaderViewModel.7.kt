package com.nordaria.reader.reader

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.pdf.PdfAnnotation
import com.nordaria.reader.pdf.PdfAnnotations
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PdfReaderViewModel(
    private val app: App,
    private val bookId: Long,
    private val readerPrefs: SharedPreferences,
) : ViewModel() {

    // File annotations are read on this dispatcher.
    private val pdfContext: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Pages whose file annotations have already been synced.
    private val syncedPages: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    /** A file-authored annotation plus the passage text it covers. */
    private class Found(val annotation: PdfAnnotation, val passage: String)

    /** A mirrored row, as read from the DB. */
    private class Mirrored(val row: Annotation, val key: String, val madeHere: Boolean)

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
            for (i in 0 until getPageCount()) {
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
                    text = f.passage.ifBlank { text.orEmpty() }.ifBlank { app.getString(com.nordaria.reader.R.string.pdf_page_label, index + 1) }.take(200),
                    note = text, color = color,
                )
            )
        }
    }

    private companion object
}
