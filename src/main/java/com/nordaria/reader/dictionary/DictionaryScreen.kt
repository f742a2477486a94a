package com.nordaria.reader.dictionary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nordaria.reader.R
import com.nordaria.reader.reader.LookupPanelView

/** The dictionary tab: the query field, its suggestions (the selected one marked) and the panel. */
@Composable
fun DictionaryScreen(vm: DictionaryViewModel, modifier: Modifier = Modifier) {
    val query by vm.query.collectAsState()
    val suggestions by vm.suggestions.collectAsState()
    val selected by vm.selected.collectAsState()
    val panel by vm.panel.collectAsState()

    Column(modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = vm::onQueryChange,
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            placeholder = { Text(stringResource(R.string.dictionary_hint)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = if (query.isEmpty()) null else {
                {
                    // Shown only while the query is non-empty. A null trailingIcon removes the
                    // slot entirely.
                    IconButton(onClick = vm::clear) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear))
                    }
                }
            },
            singleLine = true,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is marked by comparing its stripword, not its displayed word, with the
            // selection. Every suggestion sharing that stripword is therefore marked.
            items(suggestions) { suggestion ->
                FilterChip(
                    selected = suggestion.stripword == selected,
                    onClick = { vm.onSuggestionClick(suggestion) },
                    label = { Text(suggestion.word) },
                )
            }
        }
        // Nothing is drawn below the chips while the panel is null. Closing the panel and the
        // field's clear icon both call vm.clear.
        panel?.let {
            // E-ink styling comes from the view model's flag rather than being passed down.
            LookupPanelView(it, onClose = vm::clear, onTranslate = vm::translate, eink = vm.einkMode)
        }
    }
}
