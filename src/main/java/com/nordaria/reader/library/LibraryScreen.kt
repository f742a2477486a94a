package com.nordaria.reader.library

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.nordaria.reader.AboutSection
import com.nordaria.reader.R
import com.nordaria.reader.openUrl
import com.nordaria.reader.data.Book
import com.nordaria.reader.tts.TtsSettingsSection

/** What the system document picker offers for import. */
private val BOOK_TYPES = arrayOf("application/epub+zip", "application/pdf")

/** The library tab: the book grid, import, deletion, the update offer and the settings page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(vm: LibraryViewModel, onOpenBook: (Book) -> Unit, modifier: Modifier = Modifier) {
    val books by vm.books.collectAsState()
    val importing by vm.importing.collectAsState()
    val importError by vm.importError.collectAsState()
    // Plain remember, so a pending delete confirmation does not survive activity recreation.
    val bookToDelete = remember { mutableStateOf<Book?>(null) }
    // Saveable, so the settings page stays open across rotation.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // OpenDocument returns null when the user backs out of the picker, and then nothing is
    // imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importBook(uri)
    }

    // The picker is registered above this branch, so it stays in composition while settings are
    // shown. The early return also means the delete dialog below never appears over settings.
    if (showSettings) {
        SettingsPage(vm, onBack = { showSettings = false }, modifier)
        return
    }
    Column(modifier.fillMaxSize()) {
        // Import is disabled while one is running, so this button cannot start a second import
        // alongside it.
        TopAppBar(
            title = { Text(stringResource(R.string.tab_library)) },
            actions = {
                IconButton(onClick = { picker.launch(BOOK_TYPES) }, enabled = !importing) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.import_book))
                }
                IconButton(onClick = { showSettings = true }) {
                    Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
                }
            },
        )
        if (importing) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                stringResource(R.string.importing),
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The error row stays until importError turns false. The close button is the only clearing
        // action on this screen.
        if (importError) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.import_failed),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                )
                // Built once per view model, so recomposition reuses the same click handler.
                IconButton(onClick = remember(vm) { DismissErrorAction(vm) }) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.dismiss))
                }
            }
        }
        // Placed above the grid, and takes no space while no release is offered.
        UpdateOffer(vm, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        // Adaptive fits as many 112 dp columns as possible. On a 360 dp screen, padding leaves 328
        // dp: (328+12)/(112+12) = 2.7, so two columns of (328−12)/2 = 158 dp each. Three would
        // need 360 dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(112.dp),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val cell = BookCellItem(books, onOpenBook, bookToDelete)
            // The key lambda reads Book.id. The grid throws if two books share an id.
            @Suppress("UNCHECKED_CAST")
            items(
                count = books.size,
                key = ItemKeyAt({ (it as Book).id }, books) as (Int) -> Any,
                span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, books),
                contentType = ItemContentTypeAt(NullItemKey, books),
            ) { index -> with(cell) { invoke(index) } }
        }
    }

    // Confirm deletes and closes the dialog. Dismiss and cancel only close it, and the book's
    // title fills the message.
    bookToDelete.value?.let { book ->
        AlertDialog(
            onDismissRequest = { bookToDelete.value = null },
            title = { Text(stringResource(R.string.delete_book_title)) },
            text = { Text(stringResource(R.string.delete_book_message, book.title)) },
            confirmButton = {
                TextButton(onClick = {
                    vm.delete(book)
                    bookToDelete.value = null
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { bookToDelete.value = null }) {
                    Text(stringResource(R.string.cancel_generic))
                }
            },
        )
    }
}

/** One book of the grid: its cover (or a plain placeholder), title, author and a delete button. */
@Composable
internal fun BookCell(book: Book, onClick: () -> Unit, onDelete: () -> Unit) {
    // The whole cell opens the book. The delete button inside takes its own click.
    Column(Modifier.clickable(onClick = onClick)) {
        // A fixed 2:3 box: a 158 dp wide cell gets a 237 dp tall cover area. Crop fills it and
        // trims covers of other ratios.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Decoded once per cover path. A null path, or a file that BitmapFactory cannot
            // decode, yields null and shows the placeholder icon.
            val cover = remember(book.coverPath) {
                book.coverPath?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap()
            }
            if (cover != null) {
                Image(cover, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    Modifier.align(Alignment.Center).size(40.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).padding(top = 4.dp)) {
                Text(
                    book.title,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty author takes no line at all.
                if (book.author.isNotEmpty()) {
                    Text(
                        book.author,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(onClick = onDelete, Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = stringResource(R.string.delete),
                    Modifier.size(18.dp),
                )
            }
        }
    }
}

/**
 * Checks for a newer release whenever the screen resumes and, while one is on offer, shows it
 * with a button that opens its link and one that dismisses it.
 */
@Composable
fun UpdateOffer(vm: LibraryViewModel, modifier: Modifier = Modifier) {
    // Runs on every resume, so coming back from the browser or another app checks again.
    LifecycleResumeEffect(vm) {
        vm.refreshUpdate()
        OnPauseOrDisposeResult(this)
    }
    // While no release is offered, nothing is drawn, not even the card.
    val release = vm.update.collectAsState().value ?: return
    val context = LocalContext.current
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.update_available, release.versionName))
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = remember(vm) { DismissUpdateAction(vm) }) {
                    Text(stringResource(R.string.update_later))
                }
                TextButton(onClick = { openUrl(context, release.url) }) { Text(stringResource(R.string.update_open)) }
            }
        }
    }
}

/** Settings: translation and speech (TtsSettingsSection), feedback, and About. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsPage(vm: LibraryViewModel, onBack: () -> Unit, modifier: Modifier) {
    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.settings)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
        // Padding is applied after verticalScroll, so it sits inside the scrolled content. The 24
        // dp bottom space scrolls into view with the last section.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            TtsSettingsSection()
            FeedbackSection(vm)
            AboutSection()
        }
    }
}

/** A message sent with the app version and device info; the sending state and result are shown. */
@Composable
private fun FeedbackSection(vm: LibraryViewModel) {
    val sending by vm.sendingFeedback.collectAsState()
    // The draft is saveable and survives rotation. The last send result is plain remember and
    // resets to none.
    var message by rememberSaveable { mutableStateOf("") }
    var sent by remember { mutableStateOf<Boolean?>(null) }
    Text(
        stringResource(R.string.feedback),
        Modifier.padding(top = 20.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
    // Any edit clears the previous result, so "sent" or "failed" never describes text that has
    // since changed.
    OutlinedTextField(
        value = message,
        onValueChange = {
            message = it
            sent = null
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.feedback_hint)) },
        minLines = 3,
    )
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button requires a non-blank message, so the trimmed text sent is never empty. It is
        // also disabled while a send is running.
        Button(
            onClick = {
                vm.sendFeedback(message.trim()) { ok ->
                    sent = ok
                    // Only success clears the draft. A failure keeps it so the user can try again.
                    if (ok) message = ""
                }
            },
            enabled = !sending && message.isNotBlank(),
        ) { Text(stringResource(R.string.feedback_send)) }
        // Sending takes precedence, so an older result is hidden while a new send runs.
        val status = when {
            sending -> stringResource(R.string.feedback_sending)
            sent == true -> stringResource(R.string.feedback_sent)
            sent == false -> stringResource(R.string.feedback_failed)
            else -> null
        }
        if (status != null) {
            Text(status, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}
