package com.nordaria.reader.library

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.nordaria.reader.App
import com.nordaria.reader.api.SarphatApi
import com.nordaria.reader.data.Book
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The library screen's state: the book list, book import and deletion,
 * feedback sending and the offer of a newer [SarphatApi.Release].
 */
class LibraryViewModel(private val app: App) : ViewModel() {

    init {
        viewModelScope.launch { app.bookRepository.importStarterBooksOnce() }
    }

    private val updatePrefs = app.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)

    /** The newer release on offer, or null. */
    private val _update = MutableStateFlow<SarphatApi.Release?>(null)
    val update: StateFlow<SarphatApi.Release?> = _update

    /** The library listing. */
    val books: StateFlow<List<Book>> =
        app.bookRepository.observeBooks().stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList(),
        )

    // True while an import is suspending, false otherwise.
    private val _importing = MutableStateFlow(false)
    val importing: StateFlow<Boolean> = _importing

    // The last import failed.
    private val _importError = MutableStateFlow(false)
    val importError: StateFlow<Boolean> = _importError

    // A feedback request is in flight.
    private val _sendingFeedback = MutableStateFlow(false)
    val sendingFeedback: StateFlow<Boolean> = _sendingFeedback

    // An update check is in flight; no second one is started meanwhile.
    private var checking = false

    // When the last check that got a release answered, by elapsed time.
    private var lastSuccessfulCheck = 0L

    /**
     * Ask the server for the newest release, unless a check is running, an offer
     * is already shown, or the last answered check is less than [CHECK_INTERVAL_MS] ago.
     */
    fun refreshUpdate() {
        // While an offer is shown no check runs, so the offer is not replaced until dismissed.
        if (checking || _update.value != null) return
        val now = SystemClock.elapsedRealtime()
        // A zero timestamp means no check has been answered yet, so the first check is never
        // throttled; elapsed realtime keeps counting through sleep and is unaffected by wall-clock
        // changes. With a 10-minute interval, a check answered at 1,000,000 ms blocks new ones
        // until 1,600,000 ms.
        if (lastSuccessfulCheck != 0L && now - lastSuccessfulCheck < CHECK_INTERVAL_MS) return
        checking = true
        viewModelScope.launch {
            // The flag is cleared in finally so a failed or cancelled check does not block every
            // later one.
            try { checkForUpdate() } finally { checking = false }
        }
    }

    private suspend fun checkForUpdate() {
        val release = app.sarphatApi.latestRelease() ?: return
        // The throttle starts only when a release came back, so a null answer lets the next call
        // retry at once.
        lastSuccessfulCheck = SystemClock.elapsedRealtime()
        // 32 is the installed version code.
        if (release.versionCode <= 32) return
        // Only the single last dismissed version is stored, so dismissing a newer one lets the
        // older one be offered again; zero is never a real version above 32.
        if (release.versionCode == updatePrefs.getInt(KEY_DISMISSED, 0)) return
        _update.value = release
    }

    /** Hide the current offer and remember its version so it is not offered again. */
    fun dismissUpdate() {
        val offered = _update.value
        if (offered != null) {
            updatePrefs.edit().putInt(KEY_DISMISSED, offered.versionCode).apply()
        }
        // Cleared even when nothing was offered, which is harmless.
        _update.value = null
    }

    fun importBook(uri: Uri) {
        viewModelScope.launch {
            _importing.value = true
            // A new import clears the previous error before it starts.
            _importError.value = false
            val result = app.bookRepository.importBook(uri)
            // Reset before the error is set so the indicator never stays on after a finished
            // import.
            _importing.value = false
            if (result.isFailure) _importError.value = true
        }
    }

    fun dismissError() {
        _importError.value = false
    }

    fun delete(book: Book) {
        viewModelScope.launch { app.bookRepository.delete(book) }
    }

    /**
     * Send a piece of feedback together with the app version and device info;
     * [onResult] gets whether it was sent.
     */
    fun sendFeedback(message: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            _sendingFeedback.value = true
            val ok = app.sarphatApi.postFeedback(
                message,
                "0.1.0.30",
                SarphatApi.deviceInfo,
            )
            // The flag is reset before the callback so the caller sees the request as finished.
            _sendingFeedback.value = false
            onResult(ok)
        }
    }

    companion object {
        private const val KEY_DISMISSED = "dismissedVersionCode"

        // Minimum time between update checks after one was answered.
        private const val CHECK_INTERVAL_MS = 10L * 60L * 1000L
    }

    class Factory(private val app: App) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The factory returns this view model whatever class is asked for.
            @Suppress("UNCHECKED_CAST")
            return LibraryViewModel(app) as T
        }
    }
}
