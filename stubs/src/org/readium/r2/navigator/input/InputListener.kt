// Stand-in for Readium's org.readium.r2.navigator.input (readium-navigator): user input on the
// rendered publication handed to the app's listeners.
package org.readium.r2.navigator.input

import android.graphics.PointF

interface InputListener {
    fun onTap(event: TapEvent): Boolean = false
    fun onDrag(event: DragEvent): Boolean = false
    fun onKey(event: KeyEvent): Boolean = false
}

/** A tap at [point], in the navigator view's pixels. */
data class TapEvent(val point: PointF)

data class DragEvent(val start: PointF, val offset: PointF)

data class KeyEvent(val keyCode: Int)
