/*
 * Turns a long-press drag into a page selection. The start, each move and the drop go to the view
 * model as integer pixel positions, along with the rendered page's draw width and height. A
 * cancelled gesture cancels the selection instead of ending it.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PdfReaderDragHandler(private val viewModel: PdfReaderViewModel, private val result: PdfReaderViewModel.RenderResult) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Last known pointer position, used to finish the selection when the drag ends.
        var dragPos = Offset.Zero
        detectDragGesturesAfterLongPress(
            onDragStart = { p ->
                dragPos = p
                viewModel.startPageSelection(p.x.toInt(), p.y.toInt(), result.drawW, result.drawH)
            },
            onDragEnd = {
                viewModel.endPageSelection(dragPos.x.toInt(), dragPos.y.toInt(), result.drawW, result.drawH)
            },
            onDragCancel = { viewModel.cancelSelection() },
        ) { change: PointerInputChange, _: Offset ->
            dragPos = change.position
            // Each move records the position for onDragEnd and extends the selection, truncating
            // coordinates toward zero. The drag delta is ignored.
            viewModel.updatePageSelection(dragPos.x.toInt(), dragPos.y.toInt(), result.drawW, result.drawH)
        }
    }
}
