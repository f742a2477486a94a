/*
 * Turns long-press drags over a reflowed page's text into selection calls on the view model. It
 * starts a selection when the press hits a character, updates it as the finger moves, and ends or
 * cancels it when the gesture stops. Per-gesture state lives in local variables inside invoke, so
 * each run of the pointer-input coroutine starts fresh.
 */
package com.nordaria.reader.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult

/**
 * Long-press text-selection drag for a reflowed body. [detectDragGesturesAfterLongPress]
 * fires only after a long press. A selection starts only when the press lands on the
 * (slightly enlarged) bounding box of the character under it; drag positions are mapped
 * to text offsets through [TextLayoutResult.getOffsetForPosition].
 */
internal class ReflowPageDragHandler(
    private val text: String,
    private val layout: MutableState<TextLayoutResult?>,
    private val viewModel: PdfReaderViewModel,
    private val scrollState: ScrollState,
    private val viewportHeightPx: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // active records whether startReflowSelection accepted the press, and the later callbacks
        // do nothing while it is false. lastOffset keeps the latest pointer position because
        // onDragEnd receives none.
        var active = false
        var lastOffset = Offset.Zero

        // Returns null when there is no layout yet or the text is empty. Otherwise it clamps to
        // the last index, because a position past the final character can map to text.length.
        fun offsetAt(position: Offset): Int? =
            layout.value?.let { layoutResult ->
                if (text.isEmpty()) null else layoutResult.getOffsetForPosition(position).coerceIn(0, text.lastIndex)
            }

        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                lastOffset = offset
                active = offsetAt(offset)?.let { pressed ->
                    val tappedBox = layout.value
                        ?.let { layoutResult -> runCatching { layoutResult.getBoundingBox(pressed) }.getOrNull() }
                    // The box grows 16 px on every side, so a press up to 16 px outside the glyph
                    // still counts. If getBoundingBox throws, runCatching yields no box and no
                    // selection starts.
                    val onTappedWord = tappedBox?.inflate(16f)?.contains(offset) == true
                    onTappedWord && viewModel.startReflowSelection(text, pressed)
                } ?: false
            },
            onDrag = { change, _ ->
                lastOffset = change.position
                if (active) {
                    offsetAt(lastOffset)?.let { viewModel.updateReflowSelection(text, it) }
                }
            },
            onDragEnd = {
                if (active) {
                    active = false
                    // Subtracting the scroll position puts the end point in viewport terms. For
                    // example, y 1500 with scroll 1000 in an 800 px viewport gives 500, which is
                    // past 400, so true is passed.
                    val offsetY = lastOffset.y - scrollState.value
                    viewModel.endReflowSelection(text, offsetY > viewportHeightPx / 2f)
                }
            },
            onDragCancel = {
                if (active) {
                    active = false
                    // A cancelled gesture drops the selection instead of finishing it.
                    viewModel.cancelSelection()
                }
            },
        )
    }
}
