/*
 * Drives the PDF reader the way a user does, through PdfReaderActivity and its Compose UI under
 * Robolectric with native graphics. setUp writes a three-page sample PDF with an outline and a
 * highlight made elsewhere, then stores it as a book saved at page index 1. open launches the
 * activity, takes its PdfReaderViewModel and waits for the page to be drawn. Tests act through
 * taps and Compose nodes, then check the view model's state and the stored rows. Between steps
 * they wait with until, because the reader's work lands later on the main thread.
 */
package com.nordaria.reader.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordaria.reader.App
import com.nordaria.reader.MainLooperDrain
import com.nordaria.reader.api.SarphatApi
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.Book
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The PDF reader as the library opens it: PdfReaderActivity with a bookId, on a PDF made here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfReaderTest {
    /**
     * Order 0 makes MainLooperDrain the outer rule, wrapping the Compose rule.
     */
    @get:Rule(order = 0) val looperDrain = MainLooperDrain()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var app: App
    private lateinit var scenario: ActivityScenario<PdfReaderActivity>
    private lateinit var vm: PdfReaderViewModel
    private var bookId = 0L
    private val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)

    /**
     * Page 0 holds one "echo". Page 1 carries two sentences across line breaks and splits
     * "explains" with a hyphen, for the reflow and sentence tests. Page 2 holds five lines of five
     * "echo", which makes 25 hits.
     */
    private val pages = listOf(
        listOf("Chapter one", "An echo of the first page."),
        listOf(
            "Rivers carry water down to the sea. The quick brown fox",
            "jumps over the lazy dog. Then the miller's son ex-",
            "plains the old wheel to every curious visitor.",
            "The end.",
        ),
        List(5) { "echo echo echo echo echo" },
    )

    @Before
    fun setUp() {
        // Online lookups of unknown words go nowhere, quickly.
        System.setProperty(SarphatApi.URL_PROPERTY, "http://127.0.0.1:9/")
        // Creates the androidx.startup provider under the app's authority, so its initializers run
        // before the activity starts.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.nordaria.reader.androidx-startup")
        app = ApplicationProvider.getApplicationContext()
        val file = File(app.filesDir, "sample.pdf")
        makePdf(file)
        // The saved locator {"page":1} makes the reader open on the second page, as the first test
        // asserts.
        bookId = runBlocking {
            app.database.bookDao().insert(
                Book(
                    title = "Sample", author = "", filePath = file.path, coverPath = null,
                    currentLocatorJson = """{"page":1}""", addedAt = 0, lastOpenedAt = 0, format = "pdf",
                ),
            )
        }
    }

    @After
    fun tearDown() {
        // A test that fails before open leaves scenario unset, so closing is skipped in that case.
        if (::scenario.isInitialized) scenario.close()
        System.clearProperty(SarphatApi.URL_PROPERTY)
    }

    /** Letter-size pages of [texts], an outline, and a highlight with a note made elsewhere. */
    private fun makePdf(file: File, texts: List<List<String>> = pages) = PDDocument().use { doc ->
        texts.forEach { lines ->
            val page = PDPage(PDRectangle.LETTER)
            doc.addPage(page)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText()
                cs.setFont(font, 14f)
                cs.newLineAtOffset(72f, 700f)
                lines.forEach { cs.showText(it); cs.newLineAtOffset(0f, -20f) }
                cs.endText()
            }
        }
        doc.documentCatalog.documentOutline = PDDocumentOutline().apply {
            // The outline titles point at page indexes 0 and 2, which
            // outlineEntriesLeadToTheirPages follows.
            listOf("Opening" to 0, "Ending" to 2).forEach { (title, index) ->
                addLast(PDOutlineItem().apply { this.title = title; setDestination(doc.getPage(index)) })
            }
        }
        // The highlight sits over the first line of page 0, from x 72 to 152 and from y 696 to
        // 712.
        doc.getPage(0).annotations.add(
            PDAnnotationHighlight().apply {
                rectangle = PDRectangle(72f, 696f, 80f, 16f)
                quadPoints = floatArrayOf(72f, 712f, 152f, 712f, 72f, 696f, 152f, 696f)
                contents = "From elsewhere"
            },
        )
        doc.save(file)
    }

    private fun open() {
        scenario = ActivityScenario.launch(
            Intent(app, PdfReaderActivity::class.java).putExtra(PdfReaderActivity.EXTRA_BOOK_ID, bookId),
        )
        // The view model comes from the activity's own store, so it is the instance the UI uses.
        scenario.onActivity { vm = ViewModelProvider(it)[PdfReaderViewModel::class.java] }
        // Taps reach the page once it is drawn: its scrolling box (and tap handler) exists only then.
        until(10_000) { compose.onAllNodes(keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits for [done], letting the main thread run queued work (coroutines, Room) meanwhile. */
    private fun until(ms: Long, done: () -> Boolean) = compose.waitUntil(ms) {
        compose.waitForIdle()
        done()
    }

    /**
     * The first root node; its bounds in pixels serve as the screen for taps and for wordAt.
     */
    private val root get() = compose.onAllNodes(isRoot()).onFirst()
    private val size get() = root.fetchSemanticsNode().size

    /**
     * fx and fy are fractions of the root's width and height, so 0.9 is near the right edge.
     */
    private fun tap(fx: Float, fy: Float) = root.performTouchInput { click(Offset(width * fx, height * fy)) }

    private fun showChrome() {
        // The centre tap is sent only while the chrome is hidden; the wait then confirms that it
        // shows.
        if (!vm.chromeVisible.value) tap(0.5f, 0.5f)
        until(5_000) { vm.chromeVisible.value }
    }

    private fun savedPage() = runBlocking {
        JSONObject(app.database.bookDao().get(bookId)!!.currentLocatorJson!!).getInt("page")
    }

    private fun rows(): List<Annotation> = runBlocking { app.database.annotationDao().forBook(bookId) }

    /** Where [word] of line [line] on a page shown fit-page stands on the screen. */
    private fun wordAt(line: Int, word: String): Offset {
        // Only page 1's lines are used, which is the page the book opens on.
        val text = pages[1][line]
        // Fit-page keeps the 612 × 792 aspect: the smaller ratio wins, and the page is centred in
        // the other direction.
        val scale = minOf(size.width / 612f, size.height / 792f)
        val drawW = (612 * scale).toInt()
        val drawH = (792 * scale).toInt()
        // Font widths are in thousandths of an em, so multiplying by 14 gives points. x aims at
        // the middle of the word.
        val x = 72f + (font.getStringWidth(text.substringBefore(word)) + font.getStringWidth(word) / 2) / 1000 * 14
        // Four points above the baseline, which lands inside the glyphs; lines step down 20
        // points.
        val y = 700f - 20f * line + 4f
        return Offset((size.width - drawW) / 2f + x * scale, (size.height - drawH) / 2f + (792 - y) * scale)
    }

    private fun selectWord(line: Int, word: String) {
        val at = wordAt(line, word)
        // The press is held on the test clock, so the long press is seen before the finger lifts.
        root.performTouchInput { down(at) }
        compose.mainClock.advanceTimeBy(1_000)
        root.performTouchInput { up() }
        // The lookup panel appearing marks the selection as done.
        until(10_000) { vm.lookup.value != null }
        compose.waitForIdle()
    }

    /**
     * A tap on a drawn highlight opens its menu; the Delete button showing means the menu is open.
     */
    private fun openMenu(at: Offset) {
        root.performTouchInput { click(at) }
        until(5_000) { compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opensAtTheSavedPageAndRendersIt() {
        open()
        // Page index 1, taken from the saved locator.
        assertEquals(1, vm.page.value)
        until(10_000) {
            var dark = 0
            var shotSize = 0
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Draws the whole window into a bitmap, because the page is checked by its pixels
                // and not by its nodes.
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                val pixels = IntArray(shot.width * shot.height)
                shotSize = pixels.size
                shot.getPixels(pixels, 0, shot.width, 0, 0, shot.width, shot.height)
                // A pixel counts as dark when its red and green are both under 100.
                dark = pixels.count { Color.red(it) < 100 && Color.green(it) < 100 }
            }
            // Black text on a white page: some dark pixels, not a dark page.
            dark in 100..shotSize / 20
        }
    }

    @Test
    fun tapZonesAndGoToTurnPagesAndSaveProgress() {
        open()
        // The right tenth of the screen turns forward and the left tenth turns back. Each turn is
        // saved to the book row.
        tap(0.9f, 0.5f)
        until(5_000) { savedPage() == 2 }
        tap(0.1f, 0.5f)
        until(5_000) { savedPage() == 1 }

        showChrome()
        // The label is one-based. Clicking it opens a go-to field whose hint shows the range 1 –
        // 3.
        compose.onNodeWithText("Page 2 of 3").performClick()
        // Typing 1 means the first page, which is index 0.
        compose.onAllNodesWithText("1 – 3").onFirst().performTextInput("1")
        compose.onNodeWithText("Go").performClick()
        until(5_000) { savedPage() == 0 }
        assertEquals(0, vm.page.value)
        // A page past the end is not gone to.
        vm.goTo(3)
        assertEquals(0, vm.page.value)
    }

    @Test
    fun reflowJoinsLinesAndHyphenatedWords() {
        open()
        showChrome()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The first switch in the settings sheet is reflow.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        until(10_000) {
            compose.onAllNodesWithText("fox jumps over", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Reflow shows page 1 as one paragraph. Its lines are joined with spaces, and "ex-" plus
        // "plains" is rejoined as "explains".
        compose.onNodeWithText(
            "Rivers carry water down to the sea. The quick brown fox jumps over the lazy dog. " +
                "Then the miller's son explains the old wheel to every curious visitor. The end.",
        ).assertExists()
        assertTrue(vm.prefs.value.reflow)
    }

    @Test
    fun longPressSelectsAWordAndExpandReachesTheSentence() {
        open()
        selectWord(0, "quick")
        // The long press selects the whole word under the finger.
        assertEquals("quick", vm.lookup.value!!.selectedText)
        compose.onNodeWithText("quick").assertExists()

        // "Sentence" grows the selection across the line break to the full sentence, which then
        // counts as a phrase.
        compose.onNodeWithText("Sentence").performClick()
        until(5_000) { vm.lookup.value?.isPhrase == true }
        assertEquals("The quick brown fox jumps over the lazy dog.", vm.lookup.value!!.selectedText)
    }

    @Test
    fun highlightIsStoredWithPageAndRangeAndItsMenuDeletesIt() {
        open()
        selectWord(1, "lazy")
        // Colour buttons are found by their names; green stores the highlight.
        compose.onNodeWithContentDescription("green").performClick()
        until(5_000) { rows().any { it.text == "lazy" } }
        val row = rows().single { it.text == "lazy" }
        val locator = JSONObject(row.locator)
        assertEquals("highlight", row.type)
        assertEquals("green", row.color)
        assertEquals(1, locator.getInt("page"))
        assertEquals(3, locator.getInt("end") - locator.getInt("start"))
        // Highlighting closes the lookup panel.
        until(5_000) { vm.lookup.value == null }

        // A tap on the drawn highlight opens its menu: recolour, then delete.
        until(5_000) { vm.savedHighlights.value.isNotEmpty() }
        openMenu(wordAt(1, "lazy"))
        // Recolouring updates the same row rather than adding a new one.
        compose.onNodeWithContentDescription("blue").performClick()
        until(5_000) { rows().single { it.id == row.id }.color == "blue" }
        // The menu is opened again before Delete is pressed.
        openMenu(wordAt(1, "lazy"))
        compose.onNodeWithContentDescription("Delete").performClick()
        until(5_000) { rows().none { it.id == row.id } }
    }

    @Test
    fun bookmarkIsSavedListedByPageAndDeleted() {
        open()
        showChrome()
        compose.onNodeWithContentDescription("Add bookmark").performClick()
        until(5_000) { rows().any { it.type == "bookmark" } }
        // The bookmark stores page index 1, which the Bookmarks tab lists one-based as "Page 2".
        assertEquals(1, JSONObject(rows().single { it.type == "bookmark" }.locator).getInt("page"))

        compose.onNodeWithContentDescription("Annotations").performClick()
        compose.onNodeWithText("Bookmarks").performClick()
        compose.onNodeWithText("Page 2").assertExists()
        compose.onNodeWithContentDescription("Delete annotation").performClick()
        until(5_000) { rows().none { it.type == "bookmark" } }
    }

    @Test
    fun outlineEntriesLeadToTheirPages() {
        open()
        showChrome()
        compose.onNodeWithContentDescription("Annotations").performClick()
        // The outline entries appear only after a wait, so the test polls for them.
        until(5_000) { compose.onAllNodesWithText("Ending").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Opening").assertExists()
        compose.onNodeWithText("Ending").performClick()
        until(5_000) { vm.page.value == 2 }
        // Choosing an entry closes the sheet as well as turning to the page.
        compose.onNodeWithText("Contents").assertDoesNotExist()
    }

    @Test
    fun searchFindsHitsWithSnippetsAndStopsAtItsCap() {
        open()
        showChrome()
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onAllNodesWithText("Search in this book").onFirst().performTextInput("Echo")
        // Two nodes carry the "Search" description: the top-bar button opened the field, and the
        // last one runs the search.
        compose.onAllNodesWithContentDescription("Search").onLast().performClick()
        // 21 is one hit on page 0 plus the 20 kept of page 2's 25. The capital in "Echo" does not
        // stop the matches.
        until(10_000) { vm.searchResults.value.size == 21 && !vm.searching.value }
        // 25 on the last page, of which the first 20 are kept, and one on the first page.
        assertEquals(listOf(0) + List(20) { 2 }, vm.searchResults.value.map { it.page })
        // The snippet joins the lines of the hit's page with spaces.
        assertEquals("Chapter one An echo of the first page.", vm.searchResults.value.first().snippet)
        compose.onNodeWithText("Chapter one An echo of the first page.").performClick()
        until(5_000) { vm.page.value == 0 }

        // One letter is not searched for.
        vm.search("e")
        assertEquals(emptyList<Any>(), vm.searchResults.value)
        assertFalse(vm.searching.value)
    }

    @Test
    fun aSearchReplacedMidScanShowsOnlyItsOwnResults() {
        // Rewrites the same file the book row points to before opening, so the reader sees 120
        // pages.
        makePdf(File(app.filesDir, "sample.pdf"), List(120) { listOf("An echo on every page.") })
        open()
        vm.search("echo")
        until(10_000) { vm.searchResults.value.isNotEmpty() }
        // The first scan is still reading pages when the query changes to one with no hits.
        vm.search("nowhere")
        // Results from the first scan must not be added once the second query has replaced it;
        // with no hits, the list stays empty.
        until(20_000) { !vm.searching.value }
        assertEquals(emptyList<Any>(), vm.searchResults.value)
    }
}
