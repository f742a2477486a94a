package com.nordaria.reader.reader

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Track whether two or more pointers are pressed at once. */
internal suspend fun AwaitPointerEventScope.trackMultiTouch(
    multiTouchState: androidx.compose.runtime.MutableState<Boolean>,
) {
    while (true) {
        // The Initial pass sees the event before child handlers, so the flag is updated even when
        // a child consumes the gesture.
        val down = awaitPointerEvent(PointerEventPass.Initial).changes.count { it.pressed }
        // Drops back to false as soon as fewer than two pointers remain down.
        multiTouchState.value = down >= 2
    }
}
