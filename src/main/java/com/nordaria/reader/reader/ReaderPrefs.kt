package com.nordaria.reader.reader

/** The EPUB reader's visual preferences, as kept by [ReaderViewModel]. */
data class ReaderPrefs(
    val fontSize: Double,
    val fontFamily: String,
    val scroll: Boolean,
    val eink: Boolean,
    val noAnimations: Boolean,
    val volumePageTurn: Boolean,
    val theme: String,
    val underline: Boolean,
)
