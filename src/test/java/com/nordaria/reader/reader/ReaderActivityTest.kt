/*
 * Drives the EPUB reader end to end under Robolectric. Each test builds a three-chapter EPUB,
 * imports it through the app's book repository and starts ReaderActivity with its id. Readium's
 * EpubNavigatorFragment shows the chapter. The tests find its first TextView, select text on it,
 * dispatch taps to the window and press volume keys. They then check the ReaderViewModel, the
 * navigator's locator, the stored rows and toasts. Compose sheets and panels are driven through
 * the empty Compose rule, and waitFor lets the main looper run between checks.
 */
package com.nordaria.reader.reader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.style.BackgroundColorSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.nordaria.reader.App
import com.nordaria.reader.MainLooperDrain
import com.nordaria.reader.R
import io.documentnode.epub4j.domain.Book
import io.documentnode.epub4j.domain.Resource
import io.documentnode.epub4j.epub.EpubWriter
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderActivityTest {
    @get:Rule(order = 0) val looperDrain = MainLooperDrain()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Reads annotation rows straight from the database, to check what the reader stored.
     */
    private val dao = app.database.annotationDao()

    /** A three-chapter EPUB imported as the app imports a picked file; [more] paragraphs lengthen each chapter. */
    private fun importBook(more: Int = 0): Long {
        val book = Book()
        book.metadata.addTitle("Three Chapters")
        // Chapters are named ch0, ch1 and ch2 by index, which the href checks rely on. Each
        // chapter begins "Chapter One.", "Chapter Two." and so on.
        listOf("One", "Two", "Three").forEachIndexed { i, name ->
            val body = "<p>Chapter $name. The lamp gave a bright light. It was warm.</p><p>A second paragraph.</p>" +
                "<p>Another paragraph.</p>".repeat(more)
            book.addSection(name, Resource("<html><head><title>$name</title></head><body>$body</body></html>".toByteArray(), "ch$i.xhtml"))
        }
        val file = File(app.cacheDir, "three.epub").also { f -> f.outputStream().use { EpubWriter().write(book, it) } }
        // Imported from a file Uri as a picked file would be. The Result is unwrapped, so a failed
        // import fails the test.
        return runBlocking { app.bookRepository.importBook(Uri.fromFile(file)).getOrThrow().id }
    }

    private fun open(bookId: Long): ReaderActivity {
        val intent = Intent(app, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_BOOK_ID, bookId)
        val activity = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        // An unknown id finishes the activity instead of showing a navigator, so either outcome
        // ends the wait.
        waitFor { activity.isFinishing || navigator(activity) != null }
        return activity
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            // Each round advances the main looper by 50 ms of scheduled time and sleeps 10 ms of
            // real time; after 300 rounds the wait fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    private fun navigator(a: ReaderActivity) =
        a.supportFragmentManager.fragments.filterIsInstance<EpubNavigatorFragment>().firstOrNull()

    private fun vm(a: ReaderActivity) = ViewModelProvider(a)[ReaderViewModel::class.java]

    private fun text(a: ReaderActivity): TextView {
        // A depth-first search that returns the first TextView under the navigator's view; the
        // caller's !! throws if none is found.
        fun find(v: View): TextView? = v as? TextView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        return find(navigator(a)!!.requireView())!!
    }

    /**
     * The href of the chapter shown, such as ch1.xhtml.
     */
    private fun href(a: ReaderActivity) = navigator(a)!!.currentLocator.value.href

    private fun tap(a: ReaderActivity, x: Float, y: Float) {
        val view = a.window.decorView
        val t = SystemClock.uptimeMillis()
        // Down and up at one point, 40 ms apart, so the gesture is a tap rather than a long press.
        // Coordinates are window coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Selects [word] in the shown chapter, as a long press would, and waits for the panel. */
    private fun select(a: ReaderActivity, word: String) {
        val tv = text(a)
        // Takes the first occurrence of the word. A word missing from the chapter gives -1, and
        // the selection call then fails.
        val start = tv.text.indexOf(word)
        // Sets the selection span on the text directly instead of pressing; the reader reacts to
        // the selection change.
        android.text.Selection.setSelection(tv.text as Spannable, start, start + word.length)
        waitFor { vm(a).lookup.value?.selectedText == word }
    }

    /** Highlights [word] in green from the panel and waits until it is drawn. */
    private fun highlight(a: ReaderActivity, word: String) {
        select(a, word)
        compose.onNodeWithContentDescription("green").performClick()
        // A BackgroundColorSpan on the chapter text shows that the highlight is drawn.
        waitFor { (text(a).text as Spannable).let { it.getSpans(0, it.length, BackgroundColorSpan::class.java).isNotEmpty() } }
    }

    @Test
    fun opensAtTheSavedPositionTurnsPagesByTapZonesAndSavesProgress() {
        val id = importBook()
        runBlocking {
            val pub = app.bookRepository.openPublication(app.bookRepository.get(id)!!.filePath)!!
            // Saves the start of the second chapter with progress 0.33, so the reader should open
            // there.
            app.bookRepository.saveProgress(id, pub.locatorFromLink(pub.readingOrder[1])!!.toJSON().toString(), 0.33)
        }
        val a = open(id)
        assertTrue(href(a).startsWith("ch1"))
        assertTrue(text(a).text.startsWith("Chapter Two."))
        // Tap zones are fractions of the reader fragment's width.
        val w = a.findViewById<View>(R.id.fragment_reader)!!.width.toFloat()

        tap(a, w * 0.9f, 100f)
        assertTrue(href(a).startsWith("ch2"))
        waitFor { runBlocking { app.bookRepository.get(id)!!.currentLocatorJson }?.contains("ch2") == true }
        // After reaching the third of three chapters, the progress text reads 66%.
        assertEquals("66%", vm(a).progressText.value)
        tap(a, w * 0.1f, 100f)
        assertTrue(href(a).startsWith("ch1"))

        // A tap in the middle shows the top bar rather than turning the page.
        tap(a, w * 0.5f, 100f)
        assertTrue(vm(a).chromeVisible.value)
        compose.onNodeWithText("Three Chapters").assertExists()
        compose.onNodeWithContentDescription(app.getString(R.string.toc)).performClick()
        compose.onNodeWithText("Three").performClick()
        waitFor { href(a).startsWith("ch2") }
        // Following a contents entry also hides the chrome.
        assertFalse(vm(a).chromeVisible.value)
    }

    @Test
    fun aBookWithNoSavedPositionOpensAtItsStart() {
        val a = open(importBook(more = 60))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Sixty more paragraphs make each chapter taller than its scrolling parent, so a zero
        // scroll shows that the book opened at its start.
        assertTrue(text(a).height > (text(a).parent as View).height)
        assertEquals(0, (text(a).parent as View).scrollY)
        assertEquals("0%", vm(a).progressText.value)
    }

    @Test
    fun theHighlightsTabListsAHighlightAndGoesToIt() {
        val a = open(importBook())
        highlight(a, "light")
        // Volume down turns to the next chapter, so getting back to the highlight needs a jump.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        waitFor { href(a).startsWith("ch1") }
        vm(a).toggleChrome()
        compose.onNodeWithContentDescription(app.getString(R.string.toc)).performClick()
        compose.onNodeWithText(app.getString(R.string.tab_highlights)).performClick()
        compose.onNodeWithText("light").performClick()
        waitFor { href(a).startsWith("ch0") }
    }

    @Test
    fun anUnknownBookClosesWithTheToast() {
        // No book has this id in the test database.
        val a = open(4242L)
        assertTrue(a.isFinishing)
        assertEquals(app.getString(R.string.book_open_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSelectionOpensThePanelWithTheDictionaryEntryAndExpandsToTheSentence() {
        val a = open(importBook())
        select(a, "lamp")
        // The panel's first entry must equal the repository's own lookup result.
        val entry = runBlocking { app.dictionaryRepository.lookup("lamp") }!!.first()
        assertEquals(entry, vm(a).lookup.value!!.entries.first())
        compose.onNodeWithText(app.getString(R.string.expand_sentence)).performClick()
        waitFor { vm(a).lookup.value?.selectedText == "The lamp gave a bright light." }
        assertTrue(vm(a).lookup.value!!.isPhrase)
    }

    @Test
    fun aHighlightIsSavedAndDecoratedAndItsMenuRecoloursAndDeletesIt() {
        val id = importBook()
        val a = open(id)
        highlight(a, "light")
        val saved = runBlocking { dao.forBook(id) }.single()
        assertEquals("highlight" to "green", saved.type to saved.color)
        assertEquals("light", saved.text)

        val tv = text(a)
        // One character into the word, so the tap lands inside the highlight rather than on its
        // edge.
        val at = tv.text.indexOf("light") + 1
        val line = tv.layout.getLineForOffset(at)
        // Layout coordinates are shifted by the TextView's padding, and y is the middle of the
        // line.
        tap(a, tv.layout.getPrimaryHorizontal(at) + tv.totalPaddingLeft, (tv.layout.getLineTop(line) + tv.layout.getLineBottom(line)) / 2f + tv.totalPaddingTop)
        // The tap marks the highlight under it as active, which brings up its colour and delete
        // menu.
        assertEquals(saved.id, vm(a).activeHighlight.value)
        compose.onNodeWithContentDescription("blue").performClick()
        waitFor { runBlocking { dao.get(saved.id) }?.color == "blue" }
        compose.onNodeWithContentDescription(app.getString(R.string.delete)).performClick()
        waitFor { runBlocking { dao.forBook(id) }.isEmpty() }
    }

    @Test
    fun aBookmarkIsSavedFromTheTopBar() {
        val id = importBook()
        val a = open(id)
        vm(a).toggleChrome()
        compose.onNodeWithContentDescription(app.getString(R.string.bookmark_add)).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bookmark_saved) }
        assertEquals("bookmark", runBlocking { dao.forBook(id) }.single().type)
    }

    @Test
    fun aSettingsChangeIsKeptAndAppliedToTheNavigator() {
        val a = open(importBook())
        val before = text(a).textSize
        vm(a).toggleChrome()
        compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.reader_font_larger)).performClick()
        compose.waitForIdle()
        // One press of the larger-font button sets the stored font size to 1.1.
        assertEquals(1.1f, app.getSharedPreferences("reader_prefs", 0).getFloat("fontSize", 0f), 1e-6f)
        assertTrue(text(a).textSize > before)
    }

    @Test
    fun turningUnderlineOnRedrawsTheHighlightsShown() {
        val a = open(importBook())
        highlight(a, "light")
        vm(a).toggleChrome()
        compose.onNodeWithContentDescription(app.getString(R.string.settings)).performClick()
        // The underline switch is the sheet's last.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        waitFor { (text(a).text as Spannable).let { it.getSpans(0, it.length, UnderlineSpan::class.java).isNotEmpty() } }
    }

    @Test
    fun volumeKeysTurnPagesOnlyWhenTheSettingIsOn() {
        val a = open(importBook())
        // onKeyDown returns true when it consumes the key and turns the page.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(href(a).startsWith("ch1"))
        vm(a).updatePrefs { it.copy(volumePageTurn = false) }
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // With the setting off, the key does not turn the page and the chapter stays the same.
        assertTrue(href(a).startsWith("ch1"))
    }
}
