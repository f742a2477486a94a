package com.nordaria.reader.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Renders the neighbouring pages (next, then previous) that are not
 * cached yet, so a later swipe is instant.
 */
internal class PrefetchAroundTask(
    private val index: Int,
    private val viewModel: PdfReaderViewModel,
    private val viewW: Int,
    private val viewH: Int,
    private val fitWidth: Boolean,
) {
    suspend fun run(scope: CoroutineScope) {
        // Next page is tried before previous, so forward reading gets its page first.
        for (p in intArrayOf(index + 1, index - 1)) {
            // Stops between pages once the scope is cancelled, so a newer page change wins.
            if (!scope.isActive) return
            // Skips out-of-range neighbours (before the first or past the last page) and pages
            // already cached for this size and mode.
            if (p in 0 until viewModel.pageCount &&
                viewModel.pageCache.get(viewModel.cacheKey(p, viewW, viewH, fitWidth)) == null
            ) {
                viewModel.renderShared(p, viewW, viewH, fitWidth, false)
            }
        }
    }
}
