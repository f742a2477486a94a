/*
 * Supplies the result a resume-pause lifecycle effect hands back when it has nothing to undo when
 * paused or disposed.
 */
package com.nordaria.reader.library

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /** Nothing runs on pause or dispose. */
    override fun runPauseOrOnDisposeEffect() {
    }
}
