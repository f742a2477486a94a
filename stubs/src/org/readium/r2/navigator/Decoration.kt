// Stand-in for Readium's org.readium.r2.navigator.Decoration and DecorableNavigator
// (readium-navigator): marks drawn over a publication's text, kept per group, with listeners told
// when one is tapped.
package org.readium.r2.navigator

import android.graphics.PointF
import android.graphics.RectF
import org.readium.r2.shared.publication.Locator

data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
) {
    /**
     * Sealed in this stub; Readium lets apps define further styles.
     */
    sealed interface Style {
        val tint: Int

        data class Highlight(override val tint: Int) : Style
        data class Underline(override val tint: Int) : Style
    }
}

interface DecorableNavigator {
    /** Replaces every decoration of [group] with [decorations]. */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)

    fun addDecorationListener(group: String, listener: Listener)

    interface Listener {
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    data class OnActivatedEvent(
        val decoration: Decoration,
        val group: String,
        val rect: RectF?,
        val point: PointF?,
    )
}
