// Stand-in for Readium's org.readium.r2.shared.publication.Link (readium-shared): a resource of a
// publication (reading order item or table of contents entry), with its nested entries.
package org.readium.r2.shared.publication

data class Link(
    /** Path of the resource inside the publication, with a `#fragment` for a TOC entry. */
    val href: String,
    val mediaType: String? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
)
