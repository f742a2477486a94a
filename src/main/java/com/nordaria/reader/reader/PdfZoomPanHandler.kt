/*
 * Turns pinch and drag gestures on a fixed-layout page into zoom and pan state. Each transform
 * event rescales the stored zoom, then resets the pan or offsets it and runs it through clampPan
 * with the current view size, page draw size, scroll and fit-width values.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch-zoom + pan for a fixed-layout page; does nothing while reflow is active. */
internal class PdfZoomPanHandler(
    private val reflowActive: Boolean,
    private val pageScroll: androidx.compose.foundation.ScrollState,
    private val zoomState: androidx.compose.runtime.MutableFloatState,
    private val panState: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    private val pageDrawSizeState: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.IntSize>,
    private val prefsState: androidx.compose.runtime.State<PdfReaderViewModel.PdfPrefs>,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // reflowActive is fixed per instance, so when it is true no gestures are consumed.
        if (!reflowActive) {
            // Zoom multiplies by each pinch factor and is clamped to 1–4, e.g. 3 × 1.5 = 4.5 is
            // stored as 4.
            detectTransformGestures { _, pan, zoomChange, _ ->
                val newZoom = (zoomState.floatValue * zoomChange).coerceIn(1f, 4f)
                zoomState.floatValue = newZoom
                panState.value =
                    if (newZoom > 1.05f) {
                        clampPan(
                            panState.value + pan,
                            this@invoke.size,
                            pageDrawSizeState.value,
                            newZoom,
                            pageScroll.value,
                            prefsState.value.fitWidth,
                        )
                    } else {
                        // At or below 1.05× the page snaps back unpanned.
                        Offset.Zero
                    }
            }
        }
    }
}
