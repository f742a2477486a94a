/*
 * Hosts the start screen, a Scaffold whose bottom navigation bar switches between the book library
 * and the dictionary. The selected tab lives in saveable state, so it survives configuration
 * changes. Only the chosen screen is composed, with the Scaffold's inner padding so content clears
 * the bar. The library receives the caller's view model and book-open callback. The dictionary
 * gets its view model from the nearest ViewModelStoreOwner, so its state outlives switching tabs.
 */
package com.nordaria.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordaria.reader.data.Book
import com.nordaria.reader.dictionary.DictionaryScreen
import com.nordaria.reader.library.LibraryScreen
import com.nordaria.reader.library.LibraryViewModel

/**
 * Enums are serializable, which is what lets rememberSaveable store the selection without a custom
 * saver.
 */
private enum class HomeTab { BOOKS, DICTIONARY }

/** The start screen: the library and the dictionary, switched by the bottom bar. */
@Composable
fun HomeScreen(vm: LibraryViewModel, onOpenBook: (Book) -> Unit) {
    var tab by rememberSaveable { mutableStateOf(HomeTab.BOOKS) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Icons carry no content description because the label text already names each
                // item for accessibility.
                NavigationBarItem(
                    selected = tab == HomeTab.BOOKS,
                    onClick = { tab = HomeTab.BOOKS },
                    icon = { Icon(Icons.AutoMirrored.Filled.LibraryBooks, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_library)) },
                )
                NavigationBarItem(
                    selected = tab == HomeTab.DICTIONARY,
                    onClick = { tab = HomeTab.DICTIONARY },
                    icon = { Icon(Icons.Default.Translate, contentDescription = null) },
                    label = { Text(stringResource(R.string.tab_dictionary)) },
                )
            }
        },
    ) { padding ->
        when (tab) {
            HomeTab.BOOKS -> LibraryScreen(vm, onOpenBook, Modifier.padding(padding))
            // viewModel() infers its type from DictionaryScreen's parameter and returns the same
            // instance on every return to this tab within that owner.
            HomeTab.DICTIONARY -> DictionaryScreen(viewModel(), Modifier.padding(padding))
        }
    }
}
