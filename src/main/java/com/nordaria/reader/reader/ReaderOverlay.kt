/*
 * Lays the reader's controls over the page and decides from view-model state which of them show.
 * ReaderOverlay collects the view model's flows and keeps three pieces of local state: whether the
 * contents sheet or the settings sheet is open, and which annotation's note is being edited.
 * HighlightMenu and ContentsSheet receive the same onSpeak and onNote callbacks, so speaking a
 * highlight and editing its note work the same from both places. The settings sheet never changes
 * prefs itself; it passes a transform that the view model applies, after which the host is told
 * through onSettingsApplied.
 */
package com.nordaria.reader.reader

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordaria.reader.App
import com.nordaria.reader.R
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.tts.TtsSettings
import kotlin.math.roundToInt
import org.readium.r2.shared.publication.Link

/**
 * The EPUB reader's Compose layer over the navigator: the top bar and the progress label, the
 * lookup panel for a selection, the menu of the tapped highlight, the contents sheet (contents,
 * highlights, bookmarks) and the settings sheet, whose changes are kept by [viewModel] and then
 * handed to [onSettingsApplied].
 */
@Composable
fun ReaderOverlay(
    viewModel: ReaderViewModel,
    onClose: () -> Unit,
    onOpenLink: (Link) -> Unit,
    onSettingsApplied: () -> Unit,
    onTranslate: () -> Unit,
    onPanelClosed: () -> Unit,
    onAddHighlight: (HighlightColor) -> Unit,
    onAddBookmark: () -> Unit,
    onOpenAnnotation: (Annotation) -> Unit,
    onSelectSentence: () -> Unit,
    onSelectParagraph: () -> Unit,
) {
    val context = LocalContext.current
    val chromeVisible by viewModel.chromeVisible.collectAsState()
    val lookup by viewModel.lookup.collectAsState()
    val activeHighlight by viewModel.activeHighlight.collectAsState()
    val annotations by viewModel.annotations.collectAsState()
    val prefs by viewModel.prefs.collectAsState()
    val progress by viewModel.progressText.collectAsState()
    // Kept as a MutableState object rather than a delegated var because ContentsSheet receives it
    // and sets it to false itself when an entry is picked or the sheet is dismissed.
    val showToc = remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // The annotation whose note is open in NoteDialog; null means no dialog is shown.
    var noteTarget by remember { mutableStateOf<Annotation?>(null) }
    // The utterance key "hl-" plus the annotation id matches the key that HighlightMenu gives its
    // SpeakButton, so that button can tell it is this speech and switch to pause, resume or stop.
    // Notices from the speaker are shown as short toasts.
    val onSpeak: (Annotation) -> Unit = { a ->
        (context.applicationContext as App).speaker.speak(
            a.text, "hl-${a.id}", TtsSettings.Profile.SENTENCE,
            onNotice = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
        )
    }
    // Opening the note editor only sets noteTarget; the dialog at the end of ReaderOverlay reacts
    // to it.
    val onNote: (Annotation) -> Unit = { noteTarget = it }

    Box(Modifier.fillMaxSize()) {
        if (chromeVisible) {
            // With e-ink on, the bar is drawn without a shadow.
            Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter), shadowElevation = if (prefs.eink) 0.dp else 4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, content = ComposableSingletonsReaderOverlay.backIcon)
                    Text(
                        viewModel.bookTitle,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = onAddBookmark, content = ComposableSingletonsReaderOverlay.bookmarkAddIcon)
                    IconButton(onClick = { showToc.value = true }, content = ComposableSingletonsReaderOverlay.tocIcon)
                    IconButton(onClick = { showSettings = true }, content = ComposableSingletonsReaderOverlay.settingsIcon)
                    IconButton(onClick = viewModel::hideChrome, content = ComposableSingletonsReaderOverlay.menuHideIcon)
                }
            }
        }
        // An empty progress text hides the label.
        if (progress.isNotEmpty()) {
            Text(
                progress,
                Modifier.align(Alignment.BottomCenter).padding(6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The panel sits at the top or the bottom of the screen as the panel itself asks.
        lookup?.let { panel ->
            LookupPanelView(
                panel = panel,
                onClose = onPanelClosed,
                onTranslate = onTranslate,
                modifier = Modifier.align(if (panel.showAtTop) Alignment.TopCenter else Alignment.BottomCenter),
                onSelectSentence = onSelectSentence,
                onSelectParagraph = onSelectParagraph,
                onAddHighlight = onAddHighlight,
                eink = prefs.eink,
            )
        }
        // The view model holds only the id of the tapped highlight. It is looked up in the current
        // annotations, so once that annotation is gone from the list, for example after it is
        // deleted, the menu disappears without any separate dismissal.
        val highlight = activeHighlight?.let { id -> annotations.firstOrNull { it.id == id } }
        if (highlight != null) {
            HighlightMenu(
                highlight, viewModel, onSpeak, onNote, prefs.eink,
                Modifier.align(if (viewModel.activeAtTop) Alignment.TopCenter else Alignment.BottomCenter),
            )
        }
    }
    // ContentsSheet is composed only while this flag is true, so its remembered tab starts again
    // at the contents tab each time the sheet opens.
    if (showToc.value) {
        ContentsSheet(viewModel, annotations, showToc, onOpenLink, onOpenAnnotation, onSpeak, onNote)
    }
    if (showSettings) {
        SettingsSheet(prefs, onDismiss = { showSettings = false }) { transform ->
            viewModel.updatePrefs(transform)
            onSettingsApplied()
        }
    }
    // An annotation without a note opens the dialog with an empty text. Saving stores the text and
    // closes the dialog; dismissing closes it without a change.
    noteTarget?.let { a ->
        NoteDialog(
            initial = a.note ?: "",
            onSave = { text ->
                viewModel.setNote(a.id, text)
                noteTarget = null
            },
            onDismiss = { noteTarget = null },
        )
    }
}

/** The tapped highlight: its text and note, colours to recolour it, note, copy, speak, delete. */
@Composable
private fun HighlightMenu(
    annotation: Annotation,
    viewModel: ReaderViewModel,
    onSpeak: (Annotation) -> Unit,
    onNote: (Annotation) -> Unit,
    eink: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    PanelSurface(modifier, eink) {
        Column(Modifier.padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    annotation.text,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton(onClick = viewModel::dismissHighlight, content = ComposableSingletonsReaderOverlay.closeIconAlt)
            }
            // The note row appears only when the annotation has a note.
            annotation.note?.let { note ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        note,
                        Modifier.weight(1f),
                        fontStyle = FontStyle.Italic,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    IconButton(onClick = { copyToClipboard(context, note) }, content = ComposableSingletonsReaderOverlay.copyIconMuted)
                    // An emptied note is stored as no note.
                    IconButton(onClick = { viewModel.setNote(annotation.id, "") }, content = ComposableSingletonsReaderOverlay.deleteIconMuted)
                }
            }
            // The currently selected colour comes from the annotation's stored colour. A picked
            // colour recolours this annotation by its id.
            HighlightColorRow(
                onPick = { color -> AnnotationOnClickAction({ viewModel.recolorHighlight(it.id, color) }, annotation)() },
                current = HighlightColor.of(annotation.color),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = AnnotationOnNoteAction(onNote, annotation), content = ComposableSingletonsReaderOverlay.noteAddIcon)
                IconButton(onClick = AnnotationCopyAction(context, annotation), content = ComposableSingletonsReaderOverlay.copyIconAlt)
                // The same "hl-" key as onSpeak in ReaderOverlay, so this button reflects speech
                // started from either the menu or the contents sheet.
                SpeakButton("hl-${annotation.id}", stringResource(R.string.speak), AnnotationOnSpeakAction(onSpeak, annotation))
                IconButton(
                    onClick = AnnotationOnDeleteAction({ viewModel.deleteAnnotation(it.id) }, annotation),
                    content = ComposableSingletonsReaderOverlay.deleteIcon,
                )
            }
        }
    }
}

/** Contents, highlights and bookmarks in tabs; picking an entry closes the sheet and goes there. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContentsSheet(
    viewModel: ReaderViewModel,
    annotations: List<Annotation>,
    showToc: MutableState<Boolean>,
    onOpenLink: (Link) -> Unit,
    onOpenAnnotation: (Annotation) -> Unit,
    onSpeak: (Annotation) -> Unit,
    onNote: (Annotation) -> Unit,
) {
    val context = LocalContext.current
    // The tab index: 0 is contents, 1 is highlights and 2 is bookmarks.
    var tab by remember { mutableIntStateOf(0) }
    ModalBottomSheet(onDismissRequest = { showToc.value = false }) {
        TabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0 }, content = ComposableSingletonsReaderOverlay.tabTocText)
            Tab(tab == 1, { tab = 1 }, content = ComposableSingletonsReaderOverlay.tabHighlightsText)
            Tab(tab == 2, { tab = 2 }, content = ComposableSingletonsReaderOverlay.tabBookmarksText)
        }
        if (tab == 0) {
            val toc = viewModel.toc
            LazyColumn {
                // Each entry is keyed by its depth, href and title joined with "|".
                items(
                    count = toc.size,
                    key = ReaderOverlayItemKey({ item -> (item as Pair<*, *>).let { "${it.first}|${(it.second as Link).href}|${(it.second as Link).title}" } }, toc),
                    contentType = ReaderOverlayContentType(NullContentType, toc),
                ) { index ->
                    val (depth, link) = toc[index]
                    // An entry without a title shows its href. The indent grows by 16dp for each
                    // level, so depth 2 starts at 16 + 32 = 48dp.
                    Text(
                        link.title ?: link.href,
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = ReaderOverlayTocClick(onOpenLink, link, showToc))
                            .padding(start = 16.dp + 16.dp * depth, end = 16.dp, top = 12.dp, bottom = 12.dp),
                    )
                }
            }
        } else {
            val highlights = tab == 1
            // Only annotations typed exactly "highlight" or "bookmark" are listed; any other type
            // appears in neither tab.
            val list = annotations.filter { it.type == if (highlights) "highlight" else "bookmark" }
            @Suppress("UNCHECKED_CAST")
            LazyColumn {
                // Picking an entry closes the sheet before navigating to it. Speaking and note
                // editing are offered only on the highlights tab, where their callbacks are not
                // null; deleting is offered on both tabs.
                items(
                    count = list.size,
                    key = AnnotationItemKey({ a: Annotation -> a.id }, list) as (Int) -> Any,
                    contentType = AnnotationItemContentType<Annotation>(AnnotationItemNoKey, list),
                    itemContent = { index -> AnnotationListItemContent(
                        items = list,
                        onClick = { a ->
                            showToc.value = false
                            onOpenAnnotation(a)
                        },
                        onSpeak = if (highlights) onSpeak else null,
                        context = context,
                        onDelete = { a -> viewModel.deleteAnnotation(a.id) },
                        onNote = if (highlights) onNote else null,
                    ).invoke(this, index) },
                )
            }
        }
    }
}

/** Font size and family, theme, scrolling, e-ink, animations, volume keys and highlight underline. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsSheet(
    prefs: ReaderPrefs,
    onDismiss: () -> Unit,
    change: ((ReaderPrefs) -> ReaderPrefs) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The scale is shown as a percentage, so 1.0 reads "100%". Rounding hides the
                // drift that repeated steps of 0.1 leave in a Double.
                Text(
                    stringResource(R.string.reader_font_size) + " ${(prefs.fontSize * 100).roundToInt()}%",
                    Modifier.weight(1f),
                )
                // Each tap moves the size one step down and stops at MIN_FONT, so 0.55 becomes 0.5
                // rather than 0.45.
                IconButton(onClick = { change { it.copy(fontSize = (it.fontSize - FONT_STEP).coerceAtLeast(MIN_FONT)) } }) {
                    Icon(Icons.Filled.Remove, stringResource(R.string.reader_font_smaller))
                }
                // Each tap moves the size one step up and stops at MAX_FONT, so 2.95 becomes 3.0
                // rather than 3.05.
                IconButton(onClick = { change { it.copy(fontSize = (it.fontSize + FONT_STEP).coerceAtMost(MAX_FONT)) } }) {
                    Icon(Icons.Filled.Add, stringResource(R.string.reader_font_larger))
                }
            }
            Text(stringResource(R.string.reader_font_family), Modifier.padding(top = 8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReaderFonts.choices.forEach { (id, label) ->
                    FilterChip(
                        selected = prefs.fontFamily == id,
                        onClick = { change { it.copy(fontFamily = id) } },
                        label = { Text(label) },
                    )
                }
            }
            Text(stringResource(R.string.reader_theme), Modifier.padding(top = 8.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip writes its id into prefs.theme and is shown as selected when that id
                // matches the stored theme.
                THEMES.forEach { (id, label) ->
                    FilterChip(
                        selected = prefs.theme == id,
                        onClick = { change { it.copy(theme = id) } },
                        label = { Text(stringResource(label)) },
                    )
                }
            }
            SettingSwitch(stringResource(R.string.reader_scroll), prefs.scroll) { on -> change { it.copy(scroll = on) } }
            SettingSwitch(stringResource(R.string.reader_eink), prefs.eink) { on -> change { it.copy(eink = on) } }
            // The switch shows animations as on while noAnimations is false, and it stores the
            // inverse of its value.
            SettingSwitch(stringResource(R.string.reader_animations), !prefs.noAnimations) { on ->
                change { it.copy(noAnimations = !on) }
            }
            SettingSwitch(stringResource(R.string.reader_volume_page_turn), prefs.volumePageTurn) { on ->
                change { it.copy(volumePageTurn = on) }
            }
            SettingSwitch(stringResource(R.string.reader_underline), prefs.underline) { on -> change { it.copy(underline = on) } }
        }
    }
}

/**
 * The font size is a scale factor, changed in steps of 0.1 and held between 0.5 and 3.0.
 */
private const val FONT_STEP = 0.1
private const val MIN_FONT = 0.5
private const val MAX_FONT = 3.0

/**
 * Theme ids paired with the string resources used for their chip labels.
 */
private val THEMES = listOf(
    "light" to R.string.reader_theme_light,
    "sepia" to R.string.reader_theme_sepia,
    "dark" to R.string.reader_theme_dark,
)
