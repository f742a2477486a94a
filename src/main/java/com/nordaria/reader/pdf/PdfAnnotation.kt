package com.nordaria.reader.pdf

import android.graphics.RectF

/** A highlight or note read out of a page's annotation list. */
data class PdfAnnotation(
  /** The annotation's index on its page — the handle for writing it straight back out. */
  val index: Int,
  val subtype: Int,
  /**
   * Survives a save → reopen, which `index` does not: a saved file may list the same annotations
   * in another order.
   */
  val key: String,
  /** The marked area, one [RectF] per quad. */
  val quads: List<RectF>,
  val argb: Int,
  val contents: String?,
) {
  /**
   * Note and free-text annotations count as notes; the four text-markup subtypes do not, even when
   * they carry contents.
   */
  val isNote: Boolean get() = subtype == PdfiumAnnots.SUBTYPE_NOTE || subtype == PdfiumAnnots.SUBTYPE_FREETEXT
}
