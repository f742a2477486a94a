/*
 * Sets up the app's launch screen in Compose, inside a Material theme. It gets the library view
 * model from the App instance and shows either the trial-expired screen or the home screen.
 * Tapping a book starts a reader activity with the book's id as the "bookId" extra.
 */
package com.nordaria.reader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordaria.reader.library.LibraryViewModel
import com.nordaria.reader.reader.PdfReaderActivity
import com.nordaria.reader.reader.ReaderActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    val app = application as App
                    // The view model is scoped to this activity, so the factory runs only when the
                    // view model is first created and the same instance survives recomposition and
                    // configuration changes.
                    val vm: LibraryViewModel = viewModel(factory = LibraryViewModel.Factory(app))
                    // Trial.isExpired is a plain getter, not Compose state, so a change in its
                    // value does not by itself trigger recomposition.
                    if (Trial.isExpired) {
                        TrialExpiredScreen(vm)
                    } else {
                        HomeScreen(vm, onOpenBook = { book ->
                            // PDFs open in PdfReaderActivity; every other format goes
                            // through ReaderActivity.
                            val target = if (book.format == "pdf") PdfReaderActivity::class.java
                                         else ReaderActivity::class.java
                            startActivity(Intent(this, target).putExtra("bookId", book.id))
                        })
                    }
                }
            }
        }
    }
}
