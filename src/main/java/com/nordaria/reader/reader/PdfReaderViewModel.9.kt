package com.nordaria.reader.reader

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.lifecycle.ViewModel
import com.nordaria.reader.data.HighlightColor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a ViewModel, this state survives configuration changes such as rotation.
 */
class PdfReaderViewModel : ViewModel() {

    /**
     * The first page is 1, not 0.
     */
    private val _page = MutableStateFlow(1)
    /**
     * Read-only view, so only this class can change the page.
     */
    val page: StateFlow<Int> = _page.asStateFlow()

    /**
     * Defaults from PdfPrefs(): reflow and fit-width off, font scale 1, light theme, e-ink and
     * volume-key page turns on.
     */
    private val _prefs = MutableStateFlow(PdfPrefs())
    val prefs: StateFlow<PdfPrefs> = _prefs.asStateFlow()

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

    /** A written mark: its identity [key] and its page [quads]. */
    private class WrittenMark(val key: String, val quads: List<RectF>)
}
