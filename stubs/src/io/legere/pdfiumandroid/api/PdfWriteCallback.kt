// Stand-in for PdfiumAndroid's io.legere.pdfiumandroid.api.PdfWriteCallback: receives the bytes of
// a saved document block by block (see PdfDocument.saveAsCopy).
package io.legere.pdfiumandroid.api

interface PdfWriteCallback {
    /** Returns how many bytes it took; 0 fails the save. */
    @Suppress("FunctionName")
    fun WriteBlock(blockBytes: ByteArray?): Int
}
