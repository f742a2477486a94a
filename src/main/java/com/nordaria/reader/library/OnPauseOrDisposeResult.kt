package com.nordaria.reader.library

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Cast fails with ClassCastException when the scope is not a LifecycleOwner; nothing else runs
     * on pause or dispose.
     */
    override fun runPauseOrOnDisposeEffect() {
        (scope as LifecycleOwner)
    }
}
