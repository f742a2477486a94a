package com.nordaria.reader.pdf

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfPage
import io.legere.pdfiumandroid.api.PdfWriteCallback
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/** Read and write the annotations on a PDF page through [PdfiumAnnots]. */
object PdfAnnotations {
  private const val TAG = "PdfAnnotations"
  private const val AUTHOR = "myanRead"

  /** The subtypes this app reads and writes. */
  private val SUBTYPES = intArrayOf(
    PdfiumAnnots.SUBTYPE_HIGHLIGHT,
    PdfiumAnnots.SUBTYPE_UNDERLINE,
    PdfiumAnnots.SUBTYPE_SQUIGGLY,
    PdfiumAnnots.SUBTYPE_STRIKEOUT,
    PdfiumAnnots.SUBTYPE_NOTE,
    PdfiumAnnots.SUBTYPE_FREETEXT,
  )

  val available get() = PdfiumAnnots.available

  /** Every highlight, underline, strikethrough, squiggly, note and free-text annotation on [page]. */
  fun read(page: PdfPage): List<PdfAnnotation> {
    if (!available) return emptyList()
    val pointer = pointerOf(page) ?: return emptyList()
    return runCatching {
      val found = ArrayList<PdfAnnotation>()
      val count = PdfiumAnnots.nativeCount(pointer)
      repeat(count) { index ->
        val subtype = PdfiumAnnots.nativeSubtype(pointer, index)
        if (subtype !in SUBTYPES) return@repeat
        val quads = PdfiumAnnots.nativeQuads(pointer, index) ?: return@repeat
        val rects = toRects(quads)
        // Annotations whose quad array holds fewer than four floats give no rects and are skipped.
        if (rects.isEmpty()) return@repeat
        val key = PdfiumAnnots.nativeString(pointer, index, "NM")
          .takeUnless { it.isNullOrBlank() }
          ?: geometryKey(subtype, rects)
        found.add(
          PdfAnnotation(
            index = index,
            subtype = subtype,
            key = key,
            quads = rects,
            argb = PdfiumAnnots.nativeColor(pointer, index),
            contents = PdfiumAnnots.nativeString(pointer, index, "Contents")
              ?.takeUnless { it.isBlank() },
          ),
        )
      }
      found
    }.onFailure { Log.w(TAG, "reading annotations failed", it) }.getOrDefault(emptyList())
  }

  /**
   * Mark [quads] on [page]. Returns the annotation's stable key — `/NM` on a PDF, since a saved
   * file may list the same annotations in another order — or null when nothing was added.
   */
  fun addHighlight(page: PdfPage, quads: List<RectF>, argb: Int, note: String? = null): String? {
    if (quads.isEmpty()) return null
    // Four floats per quad, in left, top, right, bottom order, as [PdfiumAnnots.nativeAdd] takes
    // them.
    val flat = FloatArray(quads.size * 4)
    quads.forEachIndexed { index, quad ->
      flat[index * 4] = quad.left
      flat[index * 4 + 1] = quad.top
      flat[index * 4 + 2] = quad.right
      flat[index * 4 + 3] = quad.bottom
    }
    return add(page, PdfiumAnnots.SUBTYPE_HIGHLIGHT, flat, argb, note)
  }

  private fun add(
    page: PdfPage,
    subtype: Int,
    quads: FloatArray,
    argb: Int,
    contents: String?,
  ): String? {
    if (!available) return null
    val pointer = pointerOf(page) ?: return null
    // A fresh UUID goes into /NM, so the returned key is the same one [read] reports for this
    // annotation later.
    val key = UUID.randomUUID().toString()
    val ok = runCatching {
      PdfiumAnnots.nativeAdd(
        pointer, subtype, quads, argb, key,
        contents?.takeUnless { it.isBlank() }, AUTHOR, pdfDate(System.currentTimeMillis()),
      )
    }.onFailure { Log.w(TAG, "adding an annotation failed", it) }.getOrDefault(false)
    if (!ok) return null
    // Without rendering once, a new highlight may have no appearance and not show in other
    // viewers.
    bakeAppearance(page)
    return key
  }

  /**
   * Give the annotation identified by [key] the note [note], and stamp its modification date.
   * @param key an annotation key previously returned by [addHighlight] or [read]
   */
  fun setNote(page: PdfPage, key: String, note: String?): Boolean {
    if (!available) return false
    val pointer = pointerOf(page) ?: return false
    // Looked up by key rather than a stored index, because indices shift after a removal or a save
    // and reopen.
    val target = read(page).firstOrNull { it.key == key } ?: return false
    return runCatching {
      val ok = PdfiumAnnots.nativeSetString(pointer, target.index, "Contents", note)
      // The modification date is stamped only after the contents were written.
      if (ok) PdfiumAnnots.nativeSetString(pointer, target.index, "M", pdfDate(System.currentTimeMillis()))
      ok
    }.onFailure { Log.w(TAG, "writing a note failed", it) }.getOrDefault(false)
  }

  /** @param key an annotation key previously returned by [addHighlight] or [read] */
  fun remove(page: PdfPage, key: String): Boolean {
    if (!available) return false
    val pointer = pointerOf(page) ?: return false
    // The index is re-read right before removal, so a key from an earlier read still hits the
    // right annotation after other removals.
    val target = read(page).firstOrNull { it.key == key } ?: return false
    return runCatching {
      PdfiumAnnots.nativeRemoveAt(pointer, target.index)
    }.onFailure { Log.w(TAG, "removing an annotation failed", it) }.getOrDefault(false)
  }

  /**
   * Write [document] to [target].
   *
   * The copy is written to a `.saving` file beside [target] first and then renamed over it, so a
   * failed write leaves the original alone.
   */
  fun save(document: PdfDocument, target: File): Boolean {
    val scratch = File(target.parentFile, "${target.name}.saving")
    val written = runCatching {
      BufferedOutputStream(FileOutputStream(scratch), 8 * 1024).use { out ->
        document.saveAsCopy(
          object : PdfWriteCallback {
            override fun WriteBlock(blockBytes: ByteArray?): Int {
              if (blockBytes != null) out.write(blockBytes)
              // A null or empty block still reports a non-zero count.
              return if (blockBytes == null || blockBytes.isEmpty()) 1 else blockBytes.size
            }
          },
          // FPDF_NO_INCREMENTAL
          2,
        )
      }
    }.onFailure { Log.w(TAG, "saving the document failed", it) }.getOrDefault(false)
    // An empty scratch file is treated as a failed write, so a zero-length copy never replaces the
    // original.
    if (!written || scratch.length() == 0L) {
      scratch.delete()
      return false
    }
    // On rename failure the scratch copy is removed and the original is left as it was.
    if (!scratch.renameTo(target)) {
      Log.w(TAG, "could not replace ${target.name}")
      scratch.delete()
      return false
    }
    return true
  }

  /** Renders the page once into a 1×1 bitmap so PDFium generates the new annotation's appearance. */
  private fun bakeAppearance(page: PdfPage) {
    // A 1×1 target keeps this render cheap; only its side effect on the page matters.
    val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    runCatching { page.renderPageBitmap(bitmap, 0, 0, 1, 1, true) }
      .onFailure { Log.w(TAG, "appearance generation failed", it) }
    bitmap.recycle()
  }

  /** Null when the page's native pointer can't be obtained or is zero. */
  private fun pointerOf(page: PdfPage): Long? =
    runCatching { PdfiumPage.pointer(page) }
      .onFailure { Log.w(TAG, "no page pointer", it) }
      .getOrNull()
      ?.takeIf { it != 0L }

  /**
   * A trailing group of fewer than four floats is dropped.
   */
  private fun toRects(flat: FloatArray): List<RectF> =
    (0 until flat.size / 4).map { index ->
      RectF(
        flat[index * 4], flat[index * 4 + 1],
        flat[index * 4 + 2], flat[index * 4 + 3],
      )
    }

  /** A key for annotations without `/NM`, built from the subtype and the rounded quads. */
  private fun geometryKey(subtype: Int, quads: List<RectF>): String {
    val signature = buildString {
      append(subtype)
      for (quad in quads) append(':').append(quad.left.roundToInt()).append(',')
        .append(quad.top.roundToInt()).append(',').append(quad.right.roundToInt()).append(',')
        .append(quad.bottom.roundToInt())
    }
    // Quads are rounded to whole units first, so small float drift between reads keeps the same
    // key.
    return "g" + Integer.toHexString(signature.hashCode())
  }

  /** PDF's own date form: `D:20230115093000+08'00'`. */
  private fun pdfDate(millis: Long): String {
    // Locale.US keeps the digits ASCII whatever the device locale.
    val raw = SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).format(Date(millis))
    // +0800 → +08'00'
    val zone = raw.takeLast(5)
    // For example, 20230115093000+0800 becomes D:20230115093000+08'00'.
    return "D:${raw.dropLast(5)}${zone.take(3)}'${zone.takeLast(2)}'"
  }
}
