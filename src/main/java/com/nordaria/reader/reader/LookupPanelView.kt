package com.nordaria.reader.reader

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordaria.reader.App
import com.nordaria.reader.R
import com.nordaria.reader.data.HighlightColor
import com.nordaria.reader.data.HighlightSettings
import com.nordaria.reader.tts.TtsSettings

/**
 * Shows a [LookupPanel]: the selected text with speak, copy and close, the dictionary entries,
 * the online lookup state, the translation, and, where the caller passes them, the sentence and
 * paragraph expansion and the highlight colours. The caller places it ([LookupPanel.showAtTop]);
 * [eink] draws it flat with an outline.
 * A word is spoken when it is found and speak-on-lookup is on.
 */
@Composable
fun LookupPanelView(
    panel: LookupPanel,
    onClose: () -> Unit,
    onTranslate: () -> Unit,
    modifier: Modifier = Modifier,
    onSelectSentence: (() -> Unit)? = null,
    onSelectParagraph: (() -> Unit)? = null,
    onAddHighlight: ((HighlightColor) -> Unit)? = null,
    onAddHighlightWithNote: ((HighlightColor, String) -> Unit)? = null,
    eink: Boolean = false,
) {
    val context = LocalContext.current
    // Requires the application object to be App, otherwise this cast throws.
    val speaker = (context.applicationContext as App).speaker
    // The same key goes to speak and to SpeakButton, which ties the button to this panel's speech.
    val speakKey = "lookup"
    // Phrases use the sentence profile and single words the word profile. Speech notices appear as
    // short toasts.
    val speak = {
        speaker.speak(
            panel.selectedText,
            speakKey,
            if (panel.isPhrase) TtsSettings.Profile.SENTENCE else TtsSettings.Profile.WORD,
            onNotice = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
        )
    }
    val found = panel.entries.isNotEmpty()
    // Keyed on the text and whether entries exist, so a word is spoken once when its entries
    // arrive, not on every recomposition. The setting is read each time, and phrases are never
    // spoken automatically.
    LaunchedEffect(panel.selectedText, found) {
        if (found && !panel.isPhrase && TtsSettings.speakOnLookup(context)) speak()
    }
    // Non-null only while the note dialog is open. It holds the colour the note will be saved
    // with, taken from the last colour used when the note button is tapped.
    var noteColor by remember { mutableStateOf<HighlightColor?>(null) }
    // A translation state made for other text is stale and shows as hidden.
    val translation = when (val t = panel.translation) {
        is TranslationState.Loading -> t.takeIf { it.text == panel.selectedText }
        is TranslationState.Done -> t.takeIf { it.text == panel.selectedText }
        is TranslationState.Error -> t.takeIf { it.text == panel.selectedText }
        TranslationState.Hidden -> null
    } ?: TranslationState.Hidden

    // E-ink removes elevation and tint in favour of an outline.
    PanelSurface(modifier, eink) {
        Column(Modifier.padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Long selections are cut to three lines. Copy and speak still use the full text.
                Text(
                    panel.selectedText,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                SpeakButton(speakKey, stringResource(R.string.speak), speak)
                IconButton(
                    onClick = { copyToClipboard(context, panel.selectedText) },
                    content = ComposableSingletonsReaderOverlay.copyIcon,
                )
                IconButton(onClick = onClose, content = ComposableSingletonsReaderOverlay.closeIcon)
            }
            // Capped at 260 dp and scrolling, so long definitions never push the action rows below
            // out of view.
            Column(
                Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState()).padding(end = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                panel.entries.forEach { entry ->
                    Text(entry.word, fontWeight = FontWeight.Bold)
                    // definitionHtml is parsed into styled text, so its markup affects the
                    // formatting.
                    Text(AnnotatedString.fromHtml(entry.definitionHtml), style = MaterialTheme.typography.bodyMedium)
                }
                // Idle draws nothing. Only the loading and unavailable states take space.
                when (panel.online) {
                    OnlineLookup.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.lookup_online_loading), Modifier.padding(start = 8.dp))
                    }
                    OnlineLookup.Unavailable -> Text(
                        stringResource(R.string.lookup_online_unavailable),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OnlineLookup.Idle -> Unit
                }
                when (val t = translation) {
                    is TranslationState.Loading ->
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    is TranslationState.Done -> Text(t.result, color = MaterialTheme.colorScheme.primary)
                    is TranslationState.Error ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Rate limiting gets its own message. Both errors offer the same retry
                            // through onTranslate.
                            Text(
                                stringResource(
                                    if (t.rateLimited) R.string.translate_rate_limited else R.string.translate_failed,
                                ),
                                Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.error,
                            )
                            TextButton(onClick = onTranslate, content = ComposableSingletonsReaderOverlay.retryText)
                        }
                    TranslationState.Hidden -> Unit
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onSelectSentence != null) {
                    TextButton(onClick = onSelectSentence, content = ComposableSingletonsReaderOverlay.expandSentenceText)
                }
                if (onSelectParagraph != null) {
                    TextButton(onClick = onSelectParagraph, content = ComposableSingletonsReaderOverlay.expandParagraphText)
                }
                // A stale state counts as hidden, so a new selection offers Translate again. While
                // loading, done or failed for this text, the button is gone.
                if (translation == TranslationState.Hidden) {
                    TextButton(onClick = onTranslate, content = ComposableSingletonsReaderOverlay.translateText)
                }
            }
            // The colour row appears only when the caller handles highlights. The note button
            // additionally needs onAddHighlightWithNote.
            if (onAddHighlight != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HighlightColorRow(onPick = onAddHighlight)
                    if (onAddHighlightWithNote != null) {
                        IconButton(
                            onClick = { noteColor = HighlightSettings.lastColor(context) },
                            content = ComposableSingletonsReaderOverlay.highlightWithNoteIcon,
                        )
                    }
                }
            }
        }
    }
    // Saving closes the dialog before calling back. The note is passed as typed, even if empty,
    // and cancel discards it.
    noteColor?.let { color ->
        NoteDialog(
            initial = "",
            onSave = { note ->
                noteColor = null
                onAddHighlightWithNote?.invoke(color, note)
            },
            onDismiss = { noteColor = null },
        )
    }
}

/** A floating card; flat and outlined on e-ink screens, where shadows and tints smear. */
@Composable
internal fun PanelSurface(modifier: Modifier, eink: Boolean, content: @Composable () -> Unit) {
    // Padding comes after fillMaxWidth, giving an 8 dp margin around the card inside the full
    // width.
    Surface(
        modifier.fillMaxWidth().padding(8.dp),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = if (eink) 0.dp else 3.dp,
        shadowElevation = if (eink) 0.dp else 6.dp,
        border = if (eink) BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface) else null,
        content = content,
    )
}

/** One dot per highlight colour; the last colour used is ringed. */
@Composable
internal fun HighlightColorRow(onPick: (HighlightColor) -> Unit, current: HighlightColor? = null) {
    val context = LocalContext.current
    // An explicit current colour wins. Otherwise the last used colour is read from preferences on
    // each composition.
    val ringed = current ?: HighlightSettings.lastColor(context)
    Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Dots use the opaque tint, not webTint. Each dot's accessibility label is its key, for
        // example "yellow".
        HighlightColor.entries.forEach { color ->
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Color(color.tint))
                    .border(
                        if (color == ringed) 3.dp else 1.dp,
                        MaterialTheme.colorScheme.onSurface,
                        CircleShape,
                    )
                    .clickable { onPick(color) }
                    .semantics { contentDescription = color.key },
            )
        }
    }
}

/** The note dialog: a text field with save and cancel. */
@Composable
internal fun NoteDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // initial is read only when the dialog first appears. Later changes to it do not reset the
    // text while the dialog stays open.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsReaderOverlay.noteTitleText,
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = ComposableSingletonsReaderOverlay.noteHintText,
                minLines = 3,
            )
        },
        confirmButton = { TextButton(onClick = { onSave(text) }, content = ComposableSingletonsReaderOverlay.noteSaveText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsReaderOverlay.cancelText) },
    )
}
