/*
 * Draws one row of an annotation list for a lazy list: Compose calls the instance with a
 * LazyItemScope and an index, and it picks that annotation from items. The row shows the
 * annotation text, and a tappable note line when onNote is set. Highlights also get a colour bar,
 * a share button and, when onSpeak is set, a speak button. Every row gets a delete button. Each
 * tap hands the row's annotation to the matching callback, and every click lambda is remembered
 * against its callback and annotation, so it is rebuilt only when one of those changes.
 */
package com.nordaria.reader.reader

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordaria.reader.R
import com.nordaria.reader.data.Annotation
import com.nordaria.reader.data.HighlightColor

class AnnotationListItemContent(
    private val items: List<Annotation>,
    private val onClick: (Annotation) -> Unit,
    private val onSpeak: ((Annotation) -> Unit)?,
    private val context: Context,
    private val onDelete: (Annotation) -> Unit,
    // When non-null, every entry except bookmarks shows a tappable note line.
    private val onNote: ((Annotation) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws.
        val annotation = items[index]
        // Only the type "note" gets the edit label; every other type gets the add label. Either
        // label is shown only when the annotation has no note text.
        val notesLabel = if (annotation.type == "note") R.string.note_edit else R.string.note_add
        // A tap anywhere in the row that no inner clickable consumes goes to onClick.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onClick, annotation) { { onClick(annotation) } })
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only highlights draw the 6 by 28 dp bar, tinted with the colour that
            // HighlightColor.of gives for annotation.color.
            if (annotation.type == "highlight") {
                val highlightColor = HighlightColor.of(annotation.color)
                Box(
                    Modifier
                        .padding(end = 10.dp)
                        .size(width = 6.dp, height = 28.dp)
                        .background(
                            Color(highlightColor.tint),
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
            // The column takes weight 1f, so it fills the width the bar and buttons leave free and
            // pushes the buttons to the row's end.
            Column(
                Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long annotation text is cut to three lines, ending in an ellipsis.
                Text(
                    annotation.text,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Existing notes are shown in italics; otherwise a prompt to add or edit one.
                if (onNote != null && annotation.type != "bookmark") {
                    // This line has its own clickable, so a tap on it goes to onNote and not to
                    // the row's onClick. A present note is drawn in onSurfaceVariant; the prompt
                    // is drawn in primary. A null fontStyle leaves the font style set by
                    // bodySmall.
                    Text(
                        text = annotation.note ?: stringResource(notesLabel),
                        Modifier
                            .clickable(onClick = remember(onNote, annotation) { { onNote(annotation) } })
                            .padding(start = 0.dp, end = 8.dp, top = 4.dp, bottom = 2.dp),
                        color = if (annotation.note != null) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        fontStyle = if (annotation.note != null) {
                            FontStyle.Italic
                        } else {
                            null
                        },
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Speak and share exist only for highlights; notes and bookmarks show just the delete
            // button.
            if (annotation.type == "highlight") {
                if (onSpeak != null) {
                    // The first argument is built from the annotation id, so id 7 gives "hl-7".
                    SpeakButton(
                        "hl-${annotation.id}",
                        stringResource(R.string.speak),
                        remember(onSpeak, annotation) { { onSpeak(annotation) } },
                    )
                }
                // Shares annotation.text as text/plain through ACTION_SEND, wrapped in a system
                // chooser with a null title.
                IconButton(
                    onClick = remember(context, annotation) {
                        {
                            context.startActivity(
                                android.content.Intent.createChooser(
                                    android.content.Intent(
                                        android.content.Intent.ACTION_SEND,
                                    ).apply {
                                        type = "text/plain"
                                        putExtra(android.content.Intent.EXTRA_TEXT, annotation.text)
                                    },
                                    null,
                                ),
                            )
                        }
                    },
                ) {
                    Icon(
                        Icons.Filled.Share,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Delete is offered for every annotation type and always passes the row's annotation
            // to onDelete.
            IconButton(
                onClick = remember(onDelete, annotation) { { onDelete(annotation) } },
            ) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = stringResource(R.string.annotation_delete),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
