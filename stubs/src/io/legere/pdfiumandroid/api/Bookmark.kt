// Stand-in for PdfiumAndroid's io.legere.pdfiumandroid.api.Bookmark: one entry of a PDF's outline,
// read by PdfDocument.tableOfContents.
package io.legere.pdfiumandroid.api

data class Bookmark(
    val title: String?,
    /** 0-based page the entry leads to, -1 when it leads to no page. */
    val pageIdx: Long,
    val children: List<Bookmark>,
)
