// Stand-in for Readium's org.readium.r2.navigator.epub.EpubNavigatorFragment (readium-navigator),
// whose renderer is a WebView over the publication's XHTML. This plain stand-in shows the current
// reading-order resource's text in a selectable TextView, pages through it by the view's height and
// on through the reading order, keeps the current locator, hands taps to the decoration and input
// listeners, reports the text selection (driving the app's action-mode callback), draws decorations
// as spans, applies the font, size and theme preferences, and runs the app's selection-expanding
// script (window.getSelection().modify) on the TextView's selection.
package org.readium.r2.navigator.epub

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.ActionMode
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.BreakIterator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.epub.css.FontStyle
import org.readium.r2.navigator.epub.css.MutableFontFaceDeclaration
import org.readium.r2.navigator.epub.css.MutableFontFamilyDeclaration
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class EpubNavigatorFragment internal constructor(
    private val publication: Publication,
    private val initialLocator: Locator?,
    private var preferences: EpubPreferences,
    private val configuration: Configuration,
) : Fragment(), DecorableNavigator, SelectableNavigator {

    interface Listener

    class Configuration(
        val servedAssets: List<String> = emptyList(),
        val selectionActionModeCallback: ActionMode.Callback? = null,
    ) {
        internal val fontFamilies = mutableMapOf<String, MutableFontFamilyDeclaration>()

        fun addFontFamilyDeclaration(fontFamily: FontFamily, builder: MutableFontFamilyDeclaration.() -> Unit) {
            fontFamilies[fontFamily.name] = MutableFontFamilyDeclaration().apply(builder)
        }
    }

    private val readingOrder = publication.readingOrder
    private var index = initialLocator?.let { indexOf(it.href) }?.takeIf { it >= 0 } ?: 0
    private var text = ""
    private val texts = HashMap<Int, String>()

    private val _currentLocator = MutableStateFlow(locatorAt(index, startProgression()))
    val currentLocator: StateFlow<Locator> = _currentLocator

    private val inputListeners = mutableListOf<InputListener>()
    private val decorations = LinkedHashMap<String, List<Decoration>>()
    private val decorationListeners = HashMap<String, MutableList<DecorableNavigator.Listener>>()
    private val drawnSpans = mutableListOf<Any>()

    private var scroll: ScrollView? = null
    private var textView: SelectionTextView? = null
    private var actionMode: ActionMode? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val tv = SelectionTextView(context).apply {
            setTextIsSelectable(true)
            setPadding(48, 48, 48, 48)
            // The stock selection menu is replaced by the app's callback, driven from onSelection.
            customSelectionActionModeCallback = NoStockMenu
            onSelection = ::selectionChanged
        }
        val sv = ScrollView(context).apply {
            isFillViewport = true
            addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnScrollChangeListener { _, _, _, _, _ -> publishLocator() }
        }
        textView = tv
        scroll = sv
        show(index, startProgression())
        applyPreferences()
        return TapFrame(sv)
    }

    /** The text takes the focus, as the WebView does, so touch and keys start in the page. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        textView?.requestFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textView = null
        scroll = null
    }

    /**
     * Only taps reach these listeners in this stub, through onTap; drag and key events are never
     * sent, unlike Readium, which reports them too.
     */
    fun addInputListener(listener: InputListener) {
        inputListeners += listener
    }

    fun submitPreferences(preferences: EpubPreferences) {
        this.preferences = preferences
        applyPreferences()
    }

    fun go(locator: Locator, animated: Boolean = false): Boolean {
        val i = indexOf(locator.href)
        if (i < 0) return false
        show(i, locator.locations.progression ?: 0.0)
        return true
    }

    fun goForward(animated: Boolean = false): Boolean {
        val sv = scroll ?: return false
        if (sv.canScrollVertically(1)) {
            if (animated) sv.smoothScrollBy(0, pageHeight(sv)) else sv.scrollBy(0, pageHeight(sv))
            publishLocator()
            return true
        }
        if (index >= readingOrder.lastIndex) return false
        show(index + 1, 0.0)
        return true
    }

    fun goBackward(animated: Boolean = false): Boolean {
        val sv = scroll ?: return false
        if (sv.canScrollVertically(-1)) {
            if (animated) sv.smoothScrollBy(0, -pageHeight(sv)) else sv.scrollBy(0, -pageHeight(sv))
            publishLocator()
            return true
        }
        if (index <= 0) return false
        show(index - 1, 1.0)
        return true
    }

    /**
     * Runs the selection script of a WebView page on the TextView's selection: a collapse to the
     * selection start, then each `modify(alter, direction, granularity)` in order. Returns the
     * script's result, which for these scripts is nothing.
     */
    suspend fun evaluateJavascript(script: String): String? {
        // Nothing is run as JavaScript here: only a collapse and modify(...) calls are read from
        // the script, anything else in it is ignored, and the result is always null. Readium
        // instead evaluates the script in the current resource's WebView and returns its result.
        val tv = textView ?: return null
        val buffer = tv.text as? Spannable ?: return null
        var start = minOf(tv.selectionStart, tv.selectionEnd)
        var end = maxOf(tv.selectionStart, tv.selectionEnd)
        if (start < 0) return null
        if (script.contains(".collapse(")) end = start
        MODIFY.findAll(script).forEach { m ->
            val (alter, direction, granularity) = m.destructured
            val forward = direction == "forward"
            val from = if (forward) end else start
            val to = boundary(granularity, from, forward)
            if (alter == "move") { start = to; end = to } else if (forward) end = to else start = to
        }
        android.text.Selection.setSelection(buffer, start, end)
        return null
    }

    override suspend fun currentSelection(): Selection? {
        val tv = textView ?: return null
        val start = minOf(tv.selectionStart, tv.selectionEnd)
        val end = maxOf(tv.selectionStart, tv.selectionEnd)
        if (start < 0 || start == end) return null
        val base = locatorAt(index, start.toDouble() / text.length.coerceAtLeast(1))
        val locator = base.copy(
            text = Locator.Text(
                before = text.substring((start - CONTEXT).coerceAtLeast(0), start),
                highlight = text.substring(start, end),
                after = text.substring(end, (end + CONTEXT).coerceAtMost(text.length)),
            ),
        )
        return Selection(locator, rectOf(start, end))
    }

    override fun clearSelection() {
        val buffer = textView?.text as? Spannable ?: return
        android.text.Selection.removeSelection(buffer)
    }

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations[group] = decorations
        drawDecorations()
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners.getOrPut(group) { mutableListOf() } += listener
    }

    // -- rendering ------------------------------------------------------------

    /** Shows reading-order item [i] scrolled to [progression] of its height. */
    private fun show(i: Int, progression: Double) {
        val tv = textView ?: return
        clearSelection()
        index = i
        text = texts.getOrPut(i) { resourceText(i) }
        tv.setText(text, TextView.BufferType.SPANNABLE)
        drawnSpans.clear()
        drawDecorations()
        val sv = scroll ?: return
        sv.scrollTo(0, 0)
        _currentLocator.value = locatorAt(i, progression)
        // Also at 0: the text takes the focus before layout, which scrolls it to its cursor at the end.
        sv.post {
            sv.scrollTo(0, (progression * scrollRange(sv)).toInt())
            publishLocator()
        }
    }

    /** The plain text of reading-order item [i]'s XHTML body. */
    private fun resourceText(i: Int): String {
        // Only the body's plain text is shown, so the XHTML's images, styles and links are
        // dropped, unlike Readium, which renders the resource in a WebView.
        val data = runCatching { publication.book.spine.getResource(i).data }.getOrNull() ?: return ""
        val xhtml = String(data, Charsets.UTF_8)
        val body = BODY.find(xhtml)?.groupValues?.get(1) ?: xhtml
        return Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString()
            .replace("\uFFFC", "")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * The scroll preference is ignored: the text always scrolls vertically in a ScrollView,
     * whereas Readium lays it out in pages unless scroll is true.
     */
    private fun applyPreferences() {
        val tv = textView ?: return
        tv.textSize = BASE_TEXT_SP * (preferences.fontSize ?: 1.0).toFloat()
        tv.typeface = typeface(preferences.fontFamily)
        val (bg, fg) = when (preferences.theme) {
            Theme.DARK -> Color.BLACK to Color.rgb(0xDD, 0xDD, 0xDD)
            Theme.SEPIA -> Color.rgb(0xF4, 0xEC, 0xD8) to Color.rgb(0x5B, 0x46, 0x36)
            else -> Color.WHITE to Color.BLACK
        }
        scroll?.setBackgroundColor(bg)
        tv.setTextColor(fg)
    }

    /** The generic families by name; a declared family from its regular face's served asset. */
    private fun typeface(family: FontFamily?): Typeface = when (family?.name) {
        null -> Typeface.DEFAULT
        FontFamily.SERIF.name -> Typeface.SERIF
        FontFamily.SANS_SERIF.name -> Typeface.SANS_SERIF
        else -> {
            // Only the first normal-style face covering weight 400 is loaded, so bold or italic
            // faces declared for a family never apply, unlike Readium, which declares every face
            // to the WebView as CSS.
            val face: MutableFontFaceDeclaration? = configuration.fontFamilies[family.name]?.faces
                ?.firstOrNull { it.style == FontStyle.NORMAL && 400 in it.weights }
            val source = face?.sources?.firstOrNull { src -> configuration.servedAssets.any { Regex(it).matches(src) } }
            source?.let { runCatching { Typeface.createFromAsset(requireContext().assets, it) }.getOrNull() }
                ?: Typeface.DEFAULT
        }
    }

    private fun drawDecorations() {
        val buffer = textView?.text as? Spannable ?: return
        drawnSpans.forEach(buffer::removeSpan)
        drawnSpans.clear()
        decorations.values.flatten().forEach { d ->
            val range = rangeOf(d.locator) ?: return@forEach
            val spans = when (val style = d.style) {
                is Decoration.Style.Highlight -> listOf(BackgroundColorSpan(style.tint))
                is Decoration.Style.Underline -> listOf(UnderlineSpan(), ForegroundColorSpan(style.tint))
            }
            spans.forEach {
                buffer.setSpan(it, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                drawnSpans += it
            }
        }
    }

    /**
     * Where [locator]'s highlighted text stands in the shown resource: the occurrence nearest its
     * progression.
     */
    private fun rangeOf(locator: Locator): IntRange? {
        // Only the highlight text and progression place a decoration here; the locator's before
        // and after context, which Readium uses to tell repeated text apart, is ignored.
        if (locator.href.substringBefore('#') != readingOrder.getOrNull(index)?.href) return null
        val highlight = locator.text.highlight?.takeIf { it.isNotEmpty() } ?: return null
        val target = ((locator.locations.progression ?: 0.0) * text.length).toInt()
        val starts = generateSequence(text.indexOf(highlight)) { text.indexOf(highlight, it + 1).takeIf { n -> n >= 0 } }
            .takeWhile { it >= 0 }
        val start = starts.minByOrNull { kotlin.math.abs(it - target) } ?: return null
        return start until start + highlight.length
    }

    // -- input ----------------------------------------------------------------

    /** A tap on a decoration activates it; other taps go to the input listeners in order. */
    private fun onTap(x: Float, y: Float) {
        val tv = textView ?: return
        val sv = scroll ?: return
        val offset = tv.getOffsetForPosition(x - tv.left + sv.scrollX, y - tv.top + sv.scrollY)
        for ((group, list) in decorations) {
            val hit = list.firstOrNull { d -> rangeOf(d.locator)?.let { offset in it } == true } ?: continue
            val range = rangeOf(hit.locator)!!
            val event = DecorableNavigator.OnActivatedEvent(hit, group, rectOf(range.first, range.last + 1), PointF(x, y))
            if (decorationListeners[group].orEmpty().any { it.onDecorationActivated(event) }) return
        }
        inputListeners.any { it.onTap(TapEvent(PointF(x, y))) }
    }

    /** The app's action-mode callback follows the selection: started when text is selected, ended when not. */
    private fun selectionChanged(start: Int, end: Int) {
        val callback = configuration.selectionActionModeCallback ?: return
        val mode = actionMode
        if (start != end && mode == null) {
            val started = SelectionActionMode()
            // The callback gets a null menu here, and SelectionActionMode.getMenu also gives null,
            // unlike the platform's action modes, which provide a Menu to add items to.
            if (callback.onCreateActionMode(started, null)) {
                actionMode = started
                callback.onPrepareActionMode(started, null)
            }
        } else if (start == end && mode != null) {
            actionMode = null
            callback.onDestroyActionMode(mode)
        }
    }

    // -- positions ------------------------------------------------------------

    /** The saved progression when the initial locator is in the reading order. */
    private fun startProgression(): Double =
        initialLocator?.takeIf { indexOf(it.href) >= 0 }?.locations?.progression ?: 0.0

    private fun indexOf(href: String): Int = readingOrder.indexOfFirst { it.href == href.substringBefore('#') }

    /**
     * position is the reading-order index plus one, and totalProgression weighs each resource
     * equally, unlike Readium, which derives both from the publication's position list.
     */
    private fun locatorAt(i: Int, progression: Double): Locator {
        val link = readingOrder[i]
        return Locator(
            href = link.href,
            mediaType = link.mediaType ?: "application/xhtml+xml",
            title = link.title ?: tocTitle(link.href),
            locations = Locator.Locations(
                progression = progression,
                position = i + 1,
                totalProgression = (i + progression) / readingOrder.size,
            ),
        )
    }

    private fun tocTitle(href: String): String? {
        fun find(links: List<org.readium.r2.shared.publication.Link>): String? = links.firstNotNullOfOrNull {
            if (it.href.substringBefore('#') == href) it.title else find(it.children)
        }
        return find(publication.tableOfContents)
    }

    private fun publishLocator() {
        val sv = scroll ?: return
        val range = scrollRange(sv)
        val progression = if (range > 0) sv.scrollY.toDouble() / range else 0.0
        _currentLocator.value = locatorAt(index, progression.coerceIn(0.0, 1.0))
    }

    private fun scrollRange(sv: ScrollView): Int = ((sv.getChildAt(0)?.height ?: 0) - sv.height).coerceAtLeast(0)

    /** A page is the visible height less a line, so the last line stays in view. */
    private fun pageHeight(sv: ScrollView): Int = (sv.height - (textView?.lineHeight ?: 0)).coerceAtLeast(1)

    /** The lines of [start] until [end] in this fragment's view, or null before layout. */
    private fun rectOf(start: Int, end: Int): RectF? {
        val tv = textView ?: return null
        val sv = scroll ?: return null
        val layout = tv.layout ?: return null
        val top = layout.getLineTop(layout.getLineForOffset(start))
        val bottom = layout.getLineBottom(layout.getLineForOffset(end))
        val dy = (tv.top + tv.totalPaddingTop - sv.scrollY).toFloat()
        return RectF(0f, top + dy, sv.width.toFloat(), bottom + dy)
    }

    private fun boundary(granularity: String, from: Int, forward: Boolean): Int {
        if (granularity == "paragraphboundary") {
            return if (forward) text.indexOf('\n', from).let { if (it < 0) text.length else it }
            else text.lastIndexOf('\n', (from - 1).coerceAtLeast(0)).let { if (it < 0 || from == 0) 0 else it + 1 }
        }
        val it = if (granularity == "sentenceboundary") BreakIterator.getSentenceInstance() else BreakIterator.getWordInstance()
        it.setText(text)
        return if (forward) it.following(from.coerceAtMost(text.length - 1)).let { n -> if (n == BreakIterator.DONE) text.length else n }
        else if (from >= text.length) it.preceding(text.length).coerceAtLeast(0)
        else if (it.isBoundary(from)) from else it.preceding(from).coerceAtLeast(0)
    }

    /** Hands taps to [onTap] while the text view keeps its own touch handling (selection, scrolling). */
    private inner class TapFrame(child: View) : FrameLayout(child.context) {
        private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onTap(e.x, e.y)
                return true
            }
        })

        init {
            addView(child, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            detector.onTouchEvent(ev)
            super.dispatchTouchEvent(ev)
            return true
        }
    }

    private class SelectionTextView(context: android.content.Context) : TextView(context) {
        var onSelection: ((Int, Int) -> Unit)? = null

        override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            onSelection?.invoke(selStart, selEnd)
        }
    }

    /** The action mode handed to the app's callback while text is selected; finishing it clears the selection. */
    private inner class SelectionActionMode : ActionMode() {
        private var title: CharSequence? = null
        private var subtitle: CharSequence? = null
        private var custom: View? = null
        override fun setTitle(title: CharSequence?) { this.title = title }
        override fun setTitle(resId: Int) { title = getString(resId) }
        override fun setSubtitle(subtitle: CharSequence?) { this.subtitle = subtitle }
        override fun setSubtitle(resId: Int) { subtitle = getString(resId) }
        override fun setCustomView(view: View?) { custom = view }
        override fun invalidate() = Unit
        override fun finish() = clearSelection()
        override fun getMenu(): Menu? = null
        override fun getTitle(): CharSequence? = title
        override fun getSubtitle(): CharSequence? = subtitle
        override fun getCustomView(): View? = custom
        override fun getMenuInflater(): MenuInflater = requireActivity().menuInflater
    }

    private object NoStockMenu : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onDestroyActionMode(mode: ActionMode?) = Unit
    }

    private companion object {
        const val BASE_TEXT_SP = 18f
        const val CONTEXT = 50
        val BODY = Regex("<body[^>]*>(.*)</body>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        val MODIFY = Regex("""modify\('(\w+)',\s*'(\w+)',\s*'(\w+)'\)""")
    }
}
