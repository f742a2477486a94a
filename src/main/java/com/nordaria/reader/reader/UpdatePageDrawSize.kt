/*
 * Copies a render result's draw width and height into the draw-size state.
 */
package com.nordaria.reader.reader

/** Store the rendered page's draw size. */
internal fun updatePageDrawSize(
    result: PdfReaderViewModel.RenderResult,
    pageDrawSizeState: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.IntSize>,
) {
    pageDrawSizeState.value = androidx.compose.ui.unit.IntSize(result.drawW, result.drawH)
}
