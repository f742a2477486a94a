// Stand-in for Readium's org.readium.r2.navigator.epub.EpubPreferences (readium-navigator): the
// visual settings submitted to the EPUB navigator; null leaves a setting at its default.
package org.readium.r2.navigator.epub

import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.Theme

data class EpubPreferences(
    val fontFamily: FontFamily? = null,
    val fontSize: Double? = null,
    val scroll: Boolean? = null,
    val theme: Theme? = null,
)
