package com.nordaria.reader.reader

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.lifecycleScope
import com.nordaria.reader.App
import com.nordaria.reader.R
import com.nordaria.reader.Trial
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.css.FontStyle
import org.readium.r2.navigator.epub.css.FontWeight
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/**
 * EPUB reader screen.
 * Hosts a Readium [EpubNavigatorFragment] in [R.id.fragment_reader] and a
 * Compose overlay in [R.id.compose_overlay].
 *
 * The book is chosen by the [EXTRA_BOOK_ID] intent extra.
 */
class ReaderActivity : AppCompatActivity() {

    private val viewModel: ReaderViewModel by viewModels {
        ReaderViewModel.Factory(application as App, intent.getLongExtra(EXTRA_BOOK_ID, -1L))
    }

    private var navigator: EpubNavigatorFragment? = null
    private var selectionWatch: Job? = null
    private var lastSelectionText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState stops the framework from restoring the old
        // navigator fragment, whose constructor needs the fragment factory that is only installed
        // later in setupNavigator; the navigator is always rebuilt from the view model.
        super.onCreate(null)
        // An expired trial closes the screen before any layout or book loading happens.
        if (Trial.isExpired) { finish(); return }
        setContentView(R.layout.activity_reader)
        lifecycleScope.launch {
            // The navigator, overlay and observers all need the opened publication, so they run
            // only after ensureOpened succeeds; on failure the screen shows a toast and closes.
            if (!viewModel.ensureOpened()) {
                Toast.makeText(this@ReaderActivity,
                    getString(R.string.book_open_failed), Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            setupNavigator()
            setupOverlay()
            observeLocator()
            observeAnnotations()
        }
    }

    /** Create the EPUB navigator fragment via the factory API + commitNow. */
    private fun setupNavigator() {
        val publication = viewModel.publication ?: return
        val factory = EpubNavigatorFactory(publication)
        val initialLocator = viewModel.initialLocator

        val configuration = EpubNavigatorFragment.Configuration(
            // Packaged fonts (assets/fonts/) served to the navigator.
            servedAssets = listOf("fonts/.*"),
            selectionActionModeCallback = selectionActionModeCallback,
        ).apply {
            // Map the Myanmar font-family names to the packaged font files.
            addFontFamilyDeclaration(FontFamily(ReaderFonts.PADAUK)) {
                addFontFace {
                    // preload only the regular faces; bold faces load when first used.
                    addSource("fonts/Padauk-Regular.ttf", preload = true)
                    setFontStyle(FontStyle.NORMAL)
                    setFontWeight(FontWeight.NORMAL)
                }
                addFontFace {
                    addSource("fonts/Padauk-Bold.ttf")
                    setFontStyle(FontStyle.NORMAL)
                    setFontWeight(FontWeight.BOLD)
                }
            }
            addFontFamilyDeclaration(FontFamily(ReaderFonts.NOTO_SANS_MYANMAR)) {
                addFontFace {
                    addSource("fonts/NotoSansMyanmar.ttf", preload = true)
                    setFontStyle(FontStyle.NORMAL)
                    // One variable font file covers every weight from 100 to 900.
                    setFontWeight(100..900)
                }
            }
            addFontFamilyDeclaration(FontFamily(ReaderFonts.NOTO_SERIF_MYANMAR)) {
                addFontFace {
                    addSource("fonts/NotoSerifMyanmar-Regular.ttf", preload = true)
                    setFontStyle(FontStyle.NORMAL)
                    setFontWeight(FontWeight.NORMAL)
                }
                addFontFace {
                    addSource("fonts/NotoSerifMyanmar-Bold.ttf")
                    setFontStyle(FontStyle.NORMAL)
                    setFontWeight(FontWeight.BOLD)
                }
            }
        }

        // The factory must be set before the transaction below, because the fragment manager
        // instantiates EpubNavigatorFragment by class through this factory.
        supportFragmentManager.fragmentFactory = factory.createFragmentFactory(
            initialLocator = initialLocator,
            initialPreferences = viewModel.epubPreferences(),
            listener = null,
            configuration = configuration,
        )
        // commitNow makes the fragment exist synchronously so findFragmentByTag below returns it
        // and the listeners can be attached at once.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_reader, EpubNavigatorFragment::class.java, Bundle(), NAV_TAG)
            .commitNow()
        navigator = supportFragmentManager.findFragmentByTag(NAV_TAG) as EpubNavigatorFragment

        navigator?.addInputListener(tapListener)
    }

    /** Bring up the Compose chrome + wire actions. */
    private fun setupOverlay() {
        val compose = findViewById<ComposeView>(R.id.compose_overlay)!!
        compose.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        compose.setContent {
            MaterialTheme {
                ReaderOverlay(
                    viewModel = viewModel,
                    onClose = { finish() },
                    onOpenLink = { link -> goToLink(link) },
                    onSettingsApplied = { applyPreferences() },
                    onTranslate = { viewModel.translateSelection() },
                    onPanelClosed = { dismissLookup() },
                    onAddHighlight = { color ->
                        viewModel.addHighlight(color) {
                            // Drop the native selection once the highlight is saved.
                            lifecycleScope.launch { navigator?.clearSelection() }
                            toast(R.string.highlight_saved)
                        }
                    },
                    onAddBookmark = {
                        val loc = navigator?.currentLocator?.value
                        if (loc != null) viewModel.addBookmark(loc) { toast(R.string.bookmark_saved) }
                    },
                    onOpenAnnotation = { goToAnnotation(it) },
                    onSelectSentence = { expandSelection("sentenceboundary") },
                    onSelectParagraph = { expandSelection("paragraphboundary") },
                )
            }
        }
    }

    /** Observe the navigator's reading location and persist it as progress. */
    private fun observeLocator() {
        val nav = navigator ?: return
        lifecycleScope.launch {
            nav.currentLocator.collect { locator ->
                viewModel.saveProgress(locator)
            }
        }
    }

    /**
     * Render saved highlights as decorations in the "user-highlights" group
     * and open the highlight panel when one is tapped.
     */
    private fun observeAnnotations() {
        val decor = navigator ?: return
        decor.addDecorationListener("user-highlights", object : DecorableNavigator.Listener {
            override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
                // Decoration ids are the annotation ids as strings; a non-numeric id is not ours,
                // so the tap is left unhandled.
                val id = event.decoration.id.toLongOrNull() ?: return false
                // Highlight in the bottom half -> panel at top, else bottom.
                val frameH = findViewById<View>(R.id.fragment_reader)!!.height
                val r = event.rect
                // A selection or highlight in the lower half puts the panel on top, e.g. with a
                // 2000 px frame, a centre at y=1200 is past 1000 so panelOnTop is true. No rect or
                // a frame not yet laid out gives the bottom panel.
                val panelOnTop = r != null && frameH > 0 && r.centerY() > frameH / 2f
                lifecycleScope.launch { navigator?.clearSelection() }
                viewModel.openHighlight(id, panelOnTop)
                return true
            }
        })

        // Keep this page's decorations in sync with saved highlights.
        lifecycleScope.launch {
            // prefs is combined so that a settings change re-emits and the decorations are
            // rebuilt with the underline setting it carries.
            viewModel.annotations
                .combine(viewModel.prefs) { all, prefs -> all to prefs }
                .collect { (all, prefs) ->
                    val ul = prefs.underline
                    // Only highlights are decorated; annotations whose stored locator JSON fails
                    // to parse are skipped instead of failing the whole list.
                    val decorations = all.filter { it.type == "highlight" }.mapNotNull { a ->
                        val locator = runCatching { Locator.fromJSON(JSONObject(a.locator)) }
                            .getOrNull() ?: return@mapNotNull null
                        val c = HighlightColor.of(a.color)
                        Decoration(
                            id = a.id.toString(),
                            locator = locator,
                            // Underline or tinted highlight, per the highlight setting.
                            style = if (ul) Decoration.Style.Underline(c.tint)
                                else Decoration.Style.Highlight(c.webTint),
                        )
                    }
                    // Applying the full list to the group replaces every earlier decoration in it,
                    // so deleted highlights disappear too.
                    decor.applyDecorations(decorations, "user-highlights")
                }
        }
    }

    /** Navigate to a highlight/bookmark from the annotations panel and close it. */
    private fun goToAnnotation(annotation: Annotation) {
        val locator = runCatching { Locator.fromJSON(
            JSONObject(annotation.locator)) }.getOrNull() ?: return
        goToLocator(locator)
    }

    private fun toast(resId: Int) =
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()

    /** TOC / bookmark click. */
    private fun goToLink(link: Link) {
        val publication = viewModel.publication ?: return
        val locator = publication.locatorFromLink(link) ?: return
        goToLocator(locator)
    }

    /** Jump to a locator and hide the chrome so the user lands on the page. */
    private fun goToLocator(locator: Locator) {
        lifecycleScope.launch {
            // The jump is not animated so the chrome hides over the destination page.
            navigator?.go(locator, animated = false)
            viewModel.hideChrome()
        }
    }

    private fun applyPreferences() {
        lifecycleScope.launch {
            navigator?.submitPreferences(viewModel.epubPreferences())
        }
    }

    private fun dismissLookup() {
        viewModel.dismissLookup()
        lifecycleScope.launch { navigator?.clearSelection() }
    }

    /**
     * Expand the current WebView selection to the enclosing sentence or
     * paragraph via JavaScript, then re-read it and re-open the panel.
     */
    private fun expandSelection(granularity: String) {
        val nav = navigator ?: return
        lifecycleScope.launch {
            // The selection is collapsed to its start, moved back to the boundary and then
            // extended forward, so the result starts at the enclosing sentence or paragraph start
            // whatever direction the user dragged.
            val script = """
                (function () {
                    var s = window.getSelection();
                    if (!s || s.rangeCount === 0) return;
                    var r = s.getRangeAt(0);
                    s.collapse(r.startContainer, r.startOffset);
                    s.modify('move', 'backward', '${granularity}');
                    s.modify('extend', 'forward', '${granularity}');
                })();
                """.trimIndent()
            nav.evaluateJavascript(script)
            // The script result is not awaited; the short delay gives the WebView time to update
            // its selection before it is read back.
            delay(120)
            // Clearing the dedup text forces showPanelForSelection to report the expanded range
            // even if it matches the last text seen.
            lastSelectionText = null           // reset dedup so the new range is read
            showPanelForSelection()            // reads the expanded selection
            // Restart the selection poll if it is no longer running.
            if (selectionWatch?.isActive != true) startSelectionWatch()
        }
    }

    /** Turn one page forward or back, animated unless animations are turned off. */
    private fun turnPage(forward: Boolean) {
        val animated = !viewModel.prefs.value.noAnimations
        val nav = navigator ?: return
        if (forward) nav.goForward(animated) else nav.goBackward(animated)
    }

    // Volume-down turns forward, volume-up turns back, when the setting is on.
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Volume keys are consumed only when the setting is on; otherwise the system changes the
        // volume.
        if (viewModel.prefs.value.volumePageTurn) {
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_VOLUME_UP -> { turnPage(forward = false); return true }
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN -> { turnPage(forward = true); return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // Swallow the matching key-up too.
    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // The key-up is consumed for the same keys so the system does not act on a lone release.
        if (viewModel.prefs.value.volumePageTurn &&
            (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP ||
             keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
        ) return true
        return super.onKeyUp(keyCode, event)
    }

    /** Poll the WebView text selection and surface the lookup panel for it. */
    private fun startSelectionWatch() {
        // Only one poll runs at a time; a restart cancels the previous one and resets the dedup
        // text.
        selectionWatch?.cancel()
        lastSelectionText = null
        selectionWatch = lifecycleScope.launch {
            while (isActive) {
                showPanelForSelection()
                // The selection is polled every 250 ms because the stock action-mode menu is
                // suppressed and gives no callback for changes.
                delay(250)
            }
        }
    }

    /** Read the native selection and open the lookup panel for newly selected text. */
    private suspend fun showPanelForSelection() {
        val nav = navigator ?: return
        // No selection leaves the panel as it is.
        val selection = nav.currentSelection() ?: return
        val text = selection.locator.text.highlight
        // The panel opens only when the highlighted text changes, so the poll does not reopen it
        // every tick for the same selection.
        if (text != null && text != lastSelectionText) {
            lastSelectionText = text
            val frameH = findViewById<View>(R.id.fragment_reader)!!.height
            val r = selection.rect
            // Panel on the opposite half from the selection so the text stays visible.
            val panelOnTop = r != null && frameH > 0 && r.centerY() > frameH / 2f
            viewModel.onTextSelected(
                text,
                panelOnTop,
                selection.locator.toJSON().toString(),
            )
        }
    }

    /** Selection ActionMode callback: shows no menu items and starts the selection poll. */
    private val selectionActionModeCallback = object : android.view.ActionMode.Callback {
        // Returning true keeps the action mode alive, which keeps the native selection handles,
        // while the emptied menu shows no items.
        override fun onCreateActionMode(mode: android.view.ActionMode?, menu: Menu?): Boolean {
            // Suppress the stock selection menu items.
            menu?.clear()

            // Watch the selection so it is handed to the lookup panel.
            startSelectionWatch()
            return true
        }

        override fun onPrepareActionMode(mode: android.view.ActionMode?, menu: Menu?): Boolean {
            // The menu is cleared again on each prepare, since the system may add items back.
            menu?.clear()
            return true
        }

        override fun onActionItemClicked(mode: android.view.ActionMode?, item: MenuItem?): Boolean = false
        // Ending the selection stops the poll and resets dedup so the same text can be picked
        // again later.
        override fun onDestroyActionMode(mode: android.view.ActionMode?) {
            selectionWatch?.cancel()
            selectionWatch = null
            lastSelectionText = null
        }
    }

    /** Reader tap → dismiss an open panel, turn the page at the edges, or toggle chrome. */
    private val tapListener = object : InputListener {
        // Panels are checked before page turns so a tap that closes one never also turns the page
        // or toggles chrome.
        override fun onTap(event: TapEvent): Boolean {
            // An open lookup/highlight panel is dismissed by the first tap.
            if (viewModel.lookup.value != null) { dismissLookup(); return true }
            if (viewModel.activeHighlight.value != null) {
                viewModel.dismissHighlight()
                lifecycleScope.launch { navigator?.clearSelection() }
                return true
            }
            val w = findViewById<View>(R.id.fragment_reader)!!.width.toFloat()
            // Before layout the width is zero; the tap is left unhandled instead of dividing the
            // page into empty zones.
            if (w <= 0f) return false
            when {
                // The left quarter goes back and the right quarter goes forward, e.g. on a 1000 px
                // wide frame, x below 250 turns back, above 750 turns forward, and the middle
                // toggles the chrome.
                event.point.x < w * 0.25f -> turnPage(forward = false)
                event.point.x > w * 0.75f -> turnPage(forward = true)
                else -> viewModel.toggleChrome()
            }
            return true
        }
    }

    companion object {
        const val EXTRA_BOOK_ID = "bookId"
        private const val NAV_TAG = "epub_navigator"
    }
}
