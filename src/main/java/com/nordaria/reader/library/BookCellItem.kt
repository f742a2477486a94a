/*
 * Renders the grid cell for the book at a given index, handing it click and delete callbacks bound
 * to that book.
 */
package com.nordaria.reader.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.nordaria.reader.data.Book

internal class BookCellItem(
    private val items: List<Book>,
    private val onBookClick: (Book) -> Unit,
    private val bookToDelete: MutableState<Book?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val book = items[index]
        // Keyed remembering keeps callback identity stable while the book and handler stay
        // unchanged.
        val onClick = remember(onBookClick, book) { { onBookClick(book) } }
        val onDelete = remember(book) { { bookToDelete.value = book } }

        BookCell(
            book = book,
            onClick = onClick,
            onDelete = onDelete,
        )
    }
}
