package com.nordaria.reader.pdf

import android.util.Log
import kotlin.jvm.JvmStatic

/** Native access to a PDF page's annotations, by the page pointer from [PdfiumPage.pointer]. */
object PdfiumAnnots {
  /** Subtypes this touches, as PDFium numbers them. */
  const val SUBTYPE_NOTE = 1
  /**
   * Text-markup subtypes: highlight, underline, squiggly and strikeout are numbered 9 to 12 in
   * order.
   */
  const val SUBTYPE_HIGHLIGHT = 9
  const val SUBTYPE_UNDERLINE = 10
  const val SUBTYPE_SQUIGGLY = 11
  const val SUBTYPE_STRIKEOUT = 12
  const val SUBTYPE_FREETEXT = 3

  /**
   * Loaded once; false if the library fails to load or reports itself unusable, and every caller
   * then does nothing.
   */
  val available: Boolean by lazy {
    runCatching { System.loadLibrary("pdfannots") }
      .onFailure { Log.w("PdfiumAnnots", "libpdfannots.so did not load", it) }
      .isSuccess && runCatching { nativeAvailable() }.getOrDefault(false)
  }

  /**
   * @param quads left, top, right, bottom per rect
   * @param name stored in /NM
   * @return whether the annotation was added
   */
  @JvmStatic external fun nativeAdd(
    pagePtr: Long,
    subtype: Int,
    quads: FloatArray,
    argb: Int,
    name: String,
    contents: String?,
    author: String,
    modified: String,
  ): Boolean

  @JvmStatic external fun nativeAvailable(): Boolean

  /**
   * Indices from 0 below this count address the annotations in the other calls.
   */
  @JvmStatic external fun nativeCount(pagePtr: Long): Int

  @JvmStatic external fun nativeSubtype(pagePtr: Long, index: Int): Int

  /** left, top, right, bottom per quad. */
  @JvmStatic external fun nativeQuads(pagePtr: Long, index: Int): FloatArray?

  @JvmStatic external fun nativeString(pagePtr: Long, index: Int, key: String): String?

  @JvmStatic external fun nativeSetString(pagePtr: Long, index: Int, key: String, value: String?): Boolean

  /**
   * Colour as ARGB, the same form [nativeAdd] takes.
   */
  @JvmStatic external fun nativeColor(pagePtr: Long, index: Int): Int

  /**
   * Removing shifts the indices of later annotations down, so earlier indices go stale.
   */
  @JvmStatic external fun nativeRemoveAt(pagePtr: Long, index: Int): Boolean
}
