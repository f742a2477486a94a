/*
 * Orders annotations by the page the view model reports for each.
 */
package com.nordaria.reader.reader

import com.nordaria.reader.data.Annotation

internal class PdfReaderAnnotationPageOrder(private val viewModel: PdfReaderViewModel) : Comparator<Annotation> {
    override fun compare(a: Annotation, b: Annotation): Int {
        // Null pages map to Int.MAX_VALUE, so they sort last.
        return compareValues(viewModel.pageOf(a) ?: Int.MAX_VALUE, viewModel.pageOf(b) ?: Int.MAX_VALUE)
    }
}
