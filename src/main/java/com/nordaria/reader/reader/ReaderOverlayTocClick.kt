package com.nordaria.reader.reader

import androidx.compose.runtime.MutableState
import org.readium.r2.shared.publication.Link

/**
 * Closes the contents sheet, then hands the tapped link to [onTocClick].
 */
internal class ReaderOverlayTocClick(
    private val onTocClick: (Link) -> Unit,
    private val link: Link,
    private val showToc: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The sheet is hidden before the callback runs, so navigation triggered by the link starts
     * with the contents already closed.
     */
    override fun invoke() {
        showToc.value = false
        onTocClick(link)
    }
}
