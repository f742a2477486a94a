// Stand-in for Readium's org.readium.r2.navigator.epub.css font values (readium-navigator): the
// style and weight of a declared font face.
package org.readium.r2.navigator.epub.css

enum class FontStyle { NORMAL, ITALIC }

/**
 * Only two weights in this stub; Readium's enum runs from 100 to 900.
 */
enum class FontWeight(val value: Int) { NORMAL(400), BOLD(700) }

/** A font family declaration being built: its faces. */
class MutableFontFamilyDeclaration internal constructor() {
    internal val faces = mutableListOf<MutableFontFaceDeclaration>()

    fun addFontFace(builder: MutableFontFaceDeclaration.() -> Unit) {
        faces += MutableFontFaceDeclaration().apply(builder)
    }
}

/** A font face being built: its asset files, style and weight range. */
class MutableFontFaceDeclaration internal constructor() {
    internal val sources = mutableListOf<String>()
    internal var style = FontStyle.NORMAL
    internal var weights = FontWeight.NORMAL.value..FontWeight.NORMAL.value

    /** [preload] asks a WebView to fetch the file at once; the stand-in loads faces when used. */
    @Suppress("UNUSED_PARAMETER")
    fun addSource(href: String, preload: Boolean = false) {
        sources += href
    }

    fun setFontStyle(style: FontStyle) {
        this.style = style
    }

    fun setFontWeight(weight: FontWeight) {
        weights = weight.value..weight.value
    }

    fun setFontWeight(range: IntRange) {
        weights = range
    }
}
