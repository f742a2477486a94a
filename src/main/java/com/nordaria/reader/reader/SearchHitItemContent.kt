/*
 * Renders one tappable search result, found by index in the hit list held by the class. A
 * SearchHitAction built from the dismiss callback, the view model and the hit serves as the click
 * handler. Each entry shows a page label and a text snippet, with a divider below.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordaria.reader.R

// Row content for one search hit in the search results list.
class SearchHitItemContent(
    private val items: List<PdfReaderViewModel.SearchHit>,
    private val onDismiss: () -> Unit,
    private val viewModel: PdfReaderViewModel
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, since get throws for any index outside it.
        val hit = items.get(index)
        // Keyed on all three inputs, so the handler is rebuilt only when one of them changes.
        val onClick = remember(onDismiss, viewModel, hit) {
            SearchHitAction(onDismiss, viewModel, hit)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label receives hit.page plus one, so a hit with page 0 shows as page 1.
            Text(
                text = stringResource(R.string.pdf_page_label, hit.page + 1),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = hit.snippet,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Placed outside the Column, so the divider is not part of the clickable area.
        HorizontalDivider()
    }
}
