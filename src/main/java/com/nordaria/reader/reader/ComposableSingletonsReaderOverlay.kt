/*
 * Holds composable lambdas for the reader overlay's bar buttons, tab labels, selection actions and
 * note dialog. Each is created once with the object and reused as the same instance across
 * recompositions. Icons resolve their content descriptions, and texts their labels, through
 * stringResource at composition, so they follow the current locale. A lambda's receiver type
 * decides where it can go: ColumnScope ones only into column slots, RowScope ones only into row
 * slots, and unscoped ones into any slot that takes a plain composable. No lambda holds state, and
 * only menuHideIcon reads the configuration.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nordaria.reader.R

// Shared composable lambdas used by ReaderOverlay.
internal object ComposableSingletonsReaderOverlay {
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    /**
     * Icons.Default is the same set as Icons.Filled, so this draws the same glyph as the Filled
     * icons used elsewhere.
     */
    val bookmarkAddIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.BookmarkAdd,
            contentDescription = stringResource(R.string.bookmark_add),
        )
    }

    val tocIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.List,
            contentDescription = stringResource(R.string.toc),
        )
    }

    val settingsIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = stringResource(R.string.settings),
        )
    }

    /**
     * The size follows smallestScreenWidthDp: a value of 600 or more gives 32.dp, so a 720 screen
     * gets 32.dp and a 360 screen gets 24.dp.
     */
    val menuHideIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = stringResource(R.string.menu_hide),
            modifier = Modifier.size(if (LocalConfiguration.current.smallestScreenWidthDp >= 600) 32.dp else 24.dp),
        )
    }

    /**
     * The vertical padding of 12.dp on each side adds 24.dp to the text's own height, and all
     * three tab labels use the same padding.
     */
    val tabTocText: @Composable ColumnScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tab_toc), modifier = Modifier.padding(vertical = 12.dp))
    }

    val tabHighlightsText: @Composable ColumnScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tab_highlights), modifier = Modifier.padding(vertical = 12.dp))
    }

    val tabBookmarksText: @Composable ColumnScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tab_bookmarks), modifier = Modifier.padding(vertical = 12.dp))
    }

    val copyIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.copy),
        )
    }

    val closeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
        )
    }

    /**
     * The RowScope receiver fits slots that lay out their content in a row, as Material3 buttons
     * do. The label is unstyled, so it takes the slot's text style and color.
     */
    val translateText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.translate))
    }

    val highlightWithNoteIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Comment,
            contentDescription = stringResource(R.string.highlight_with_note),
        )
    }

    val expandSentenceText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.expand_sentence))
    }

    val expandParagraphText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.expand_paragraph))
    }

    val retryText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.retry))
    }

    /**
     * Draws the same icon and description as closeIcon.
     */
    val closeIconAlt: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
        )
    }

    /**
     * Uses the same Comment icon as highlightWithNoteIcon but gives a different description, so
     * accessibility services can tell the two actions apart.
     */
    val noteAddIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Comment,
            contentDescription = stringResource(R.string.note_add),
        )
    }

    /**
     * Same as copyIcon: it has no tint, so it is colored by LocalContentColor.
     */
    val copyIconAlt: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.copy),
        )
    }

    /**
     * Tinted with the theme's error color rather than the surrounding content color.
     */
    val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.delete),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * In this muted pair, copy and delete both use onSurfaceVariant, so neither takes the
     * surrounding content color, and delete loses its error tint here.
     */
    val copyIconMuted: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = stringResource(R.string.copy),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val deleteIconMuted: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.delete),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val noteSaveText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.note_save))
    }

    val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel_generic))
    }

    /**
     * These two have no receiver, so they fit plain composable slots, and the text carries no
     * style of its own.
     */
    val noteTitleText: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.note_title))
    }

    val noteHintText: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.note_hint))
    }
}
