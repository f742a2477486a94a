/*
 * Binds runSearch to a view model, the query and the searched flag, giving a no-argument callback.
 */
package com.nordaria.reader.reader

import androidx.compose.runtime.MutableState

internal class SearchRunAction(
    private val viewModel: PdfReaderViewModel,
    private val query: MutableState<String>,
    private val searched: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = runSearch(viewModel, query, searched)
}
