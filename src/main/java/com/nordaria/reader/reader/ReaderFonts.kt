package com.nordaria.reader.reader

import org.readium.r2.navigator.preferences.FontFamily

/**
 * Font options for the reader body text, keyed by id.
 */
object ReaderFonts {
  /**
   * These strings become the Readium FontFamily name, distinct from the lowercase ids in choices;
   * renaming one changes which family the navigator is asked for.
   */
  const val PADAUK = "Padauk"
  const val NOTO_SANS_MYANMAR = "Noto Sans Myanmar"
  const val NOTO_SERIF_MYANMAR = "Noto Serif Myanmar"

  /** (id, display label). */
  val choices: List<Pair<String, String>> = listOf(
    "default" to "မူရင်း",
    "serif" to "Serif",
    "sans-serif" to "Sans",
    "padauk" to "Padauk",
    "noto-sans-myanmar" to "Noto Sans မြန်မာ",
    "noto-serif-myanmar" to "Noto Serif မြန်မာ",
  )

  /** Resolve an id to a Readium FontFamily; null for "default" and unknown ids. */
  fun toReadium(key: String): FontFamily? = when (key) {
    "serif" -> FontFamily.SERIF
    "sans-serif" -> FontFamily.SANS_SERIF
    "padauk" -> FontFamily(PADAUK)
    "noto-sans-myanmar" -> FontFamily(NOTO_SANS_MYANMAR)
    "noto-serif-myanmar" -> FontFamily(NOTO_SERIF_MYANMAR)
    else -> null
  }
}
