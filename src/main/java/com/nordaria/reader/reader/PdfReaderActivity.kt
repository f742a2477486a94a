package com.nordaria.reader.reader

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.activity.ComponentActivity
import com.nordaria.reader.App
import com.nordaria.reader.R
import com.nordaria.reader.Trial

/**
 * PDF reader activity hosting the Compose reader screen.
 */
class PdfReaderActivity : ComponentActivity() {

    /**
     * A missing extra yields -1, which is handed to the factory unchanged.
     */
    private val viewModel: PdfReaderViewModel by viewModels {
        PdfReaderViewModel.Factory(
            app = application as App,
            bookId = intent.getLongExtra(EXTRA_BOOK_ID, -1L)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContent, so an expired trial never builds the screen or touches the
        // view model.
        if (Trial.isExpired) {
            finish()
            return
        }
        setContent {
            MaterialTheme {
                PdfReaderScreen(
                    viewModel = viewModel,
                    onClose = { finish() },
                    onOpenFailed = {
                        Toast.makeText(this, getString(R.string.book_open_failed), Toast.LENGTH_LONG).show()
                        finish()
                    }
                )
            }
        }
    }

    /**
     * Runs on every stop, including backgrounding, not only when the activity finishes.
     */
    override fun onStop() {
        super.onStop()
        // Persist pending highlights before this screen goes away.
        viewModel.flushFileHighlights()
    }

    companion object {
        const val EXTRA_BOOK_ID = "bookId"
    }

    // ---- Volume rocker page turn (opt-in) ------------------------------------
    // Up = previous page, Down = next. Handled at the Activity so it captures
    // the keys before they change the media volume.

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When the option is off, both keys fall through and change the volume as usual.
        if (viewModel.volumePageTurn) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> { viewModel.prevPage(); return true }
                KeyEvent.KEYCODE_VOLUME_DOWN -> { viewModel.nextPage(); return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // Also consume the matching key-up so the system volume UI doesn't flash.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Must match the onKeyDown condition; consuming only one half of the pair lets the other
        // reach the system.
        if (viewModel.volumePageTurn &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        ) return true
        return super.onKeyUp(keyCode, event)
    }
}
