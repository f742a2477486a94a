// Stand-in for Readium's org.readium.r2.navigator.preferences (readium-navigator): the font family
// and theme values of the navigator's preferences.
package org.readium.r2.navigator.preferences

@JvmInline
value class FontFamily(val name: String) {
    companion object {
        /**
         * Readium defines more families than these two.
         */
        val SERIF = FontFamily("serif")
        val SANS_SERIF = FontFamily("sans-serif")
    }
}

enum class Theme { LIGHT, DARK, SEPIA }
