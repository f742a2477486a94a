// Stand-in for Readium's org.readium.r2.navigator.SelectableNavigator (readium-navigator): the
// user's text selection in the rendered publication.
package org.readium.r2.navigator

import android.graphics.RectF
import org.readium.r2.shared.publication.Locator

interface SelectableNavigator {
    suspend fun currentSelection(): Selection?

    fun clearSelection()
}

/** The selected text in [locator]'s `text.highlight`, and its bounds in the navigator's view. */
data class Selection(
    val locator: Locator,
    val rect: RectF?,
)
