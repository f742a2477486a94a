package com.nordaria.reader.reader

import androidx.compose.runtime.MutableState

/** Load the document outline into the outline state. */
internal suspend fun loadOutline(
    model: PdfReaderViewModel,
    outlineState: MutableState<List<PdfReaderViewModel.OutlineEntry>>,
) {
    // Replaces the whole list at once, so readers see either the old outline or the new one.
    outlineState.value = model.outline()
}
