/*
 * Renders one row of a document outline inside a lazy list: the entry's title, indented by its
 * nesting depth, and its page number shown one-based. Tapping the row runs a GoToOutlineEntry
 * built from the view model, the entry and the annotations-visibility state.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.OutlineEntryItem(
    items: List<PdfReaderViewModel.OutlineEntry>,
    index: Int,
    viewModel: PdfReaderViewModel,
    showAnnotations: MutableState<Boolean>,
) {
    val entry = items[index]
    // The handler is remembered under viewModel and entry as keys, so recompositions reuse one
    // instance; showAnnotations is not a key.
    val onClick = remember(viewModel, entry) { GoToOutlineEntry(viewModel, entry, showAnnotations) }
    // Start padding is 16dp plus 20dp per depth level, so an entry at depth 2 starts 56dp in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = (16 + entry.depth * 20).dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all width left over after the page number, and a long title
        // wraps to two lines and then ends in an ellipsis.
        Text(
            text = entry.title,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // entry.page is zero-based, so page 0 is shown as "1".
        Text(
            text = (entry.page + 1).toString(),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}
