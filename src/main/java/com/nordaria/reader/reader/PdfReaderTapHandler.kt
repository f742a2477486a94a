/*
 * Routes taps on a rendered page: a double tap resets zoom and pan and toggles fit-to-width, and a
 * single tap goes to handleTap with the view size, render result and every state holder. The
 * mutable states are shared with the caller, so writes made here or through handleTap are seen
 * wherever the caller reads them.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PdfReaderTapHandler(
    private val viewModel: PdfReaderViewModel,
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
    private val viewW: Int,
    private val result: PdfReaderViewModel.RenderResult,
    private val viewH: Int,
    private val activeHighlightState: MutableState<Long>,
    private val prefsState: State<PdfReaderViewModel.PdfPrefs>,
    private val pageScroll: ScrollState,
    private val activeAtTopState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, detectTapGestures holds the single-tap callback until the
        // double-tap timeout passes, so a double tap never also runs handleTap.
        detectTapGestures(
            // Double tap resets zoom and pan, then toggles fit-to-width.
            onDoubleTap = {
                zoomState.floatValue = 1f
                panState.value = Offset.Zero
                viewModel.toggleFitWidth()
            },
        ) { offset ->
            handleTap(
                viewModel,
                viewW,
                result,
                viewH,
                activeHighlightState,
                zoomState,
                prefsState,
                panState,
                pageScroll,
                activeAtTopState,
                offset,
            )
        }
    }
}
