// Stand-in for PdfiumAndroid's io.legere.pdfiumandroid.PdfiumCore: opens documents, handing on to
// Apache PDFBox instead of PDFium's native code.
package io.legere.pdfiumandroid

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader

class PdfiumCore {

    /** Reads the whole file behind [fd] (from its start; [fd] stays open) and parses it. */
    fun newDocument(fd: ParcelFileDescriptor): PdfDocument {
        val input = FileInputStream(fd.fileDescriptor)
        input.channel.position(0)
        return PdfDocument(Loader.loadPDF(input.readBytes()))
    }
}
