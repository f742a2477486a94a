package com.nordaria.reader.data

/**
 * The highlight palette. [key] is what an [Annotation] stores, [tint] the opaque colour (list bars,
 * underlines) and [webTint] the see-through one painted over text and written into PDF files.
 */
enum class HighlightColor(val key: String, val tint: Int, val webTint: Int) {
    /**
     * 0xFF… literals exceed Int.MAX_VALUE, so they are Longs, and toInt() keeps the bits as a
     * negative Int. webTint swaps alpha 0xFF for 0x66, which is 102/255, about 40%.
     */
    YELLOW("yellow", 0xFFFDD835.toInt(), 0x66FDD835),
    GREEN("green", 0xFF7CB342.toInt(), 0x667CB342),
    BLUE("blue", 0xFF42A5F5.toInt(), 0x6642A5F5),
    PINK("pink", 0xFFEC407A.toInt(), 0x66EC407A),
    ORANGE("orange", 0xFFFFA726.toInt(), 0x66FFA726);

    companion object {
        /** The colour stored under [key]; unknown or missing keys read as yellow. */
        fun of(key: String?): HighlightColor = entries.firstOrNull { it.key == key } ?: YELLOW

        /** The palette entry closest in RGB to [argb] (alpha is ignored). */
        fun nearestTo(argb: Int): HighlightColor = entries.minBy { c ->
            val dr = (c.tint shr 16 and 0xFF) - (argb shr 16 and 0xFF)
            val dg = (c.tint shr 8 and 0xFF) - (argb shr 8 and 0xFF)
            val db = (c.tint and 0xFF) - (argb and 0xFF)
            // This is squared distance, which is enough for ordering, at most 3×255² = 195075, so
            // it does not overflow. For 0xFFFFFF00, yellow scores 4+1521+2809 = 4334 and orange
            // 0+7744+1444 = 9188. Ties go to the earlier entry.
            dr * dr + dg * dg + db * db
        }
    }
}
