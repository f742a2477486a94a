/*
 * Warms the reflow cache for the next page, then the previous one, and stops early if the scope is
 * cancelled.
 */
package com.nordaria.reader.reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Builds reflow text for the pages around the shown one. */
internal class PrefetchReflowTask(
    private val index: Int,
    private val viewModel: PdfReaderViewModel,
) {
    suspend fun run(scope: CoroutineScope) {
        for (p in intArrayOf(index + 1, index - 1)) {
            if (!scope.isActive) return
            // On page 0, p = -1 falls outside 0 until pageCount and is skipped.
            if (p in 0 until viewModel.pageCount && viewModel.reflowCache.get(p) == null) {
                viewModel.shared("reflow:$p") { viewModel.reflowNow(p) }
            }
        }
    }
}
