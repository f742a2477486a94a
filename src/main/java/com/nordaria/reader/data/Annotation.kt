package com.nordaria.reader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A highlight, bookmark or note of a book. [type] is "highlight", "bookmark" or "note"; [text] is
 * the quoted passage (a note's own text for "note"); [color] is a [HighlightColor.key].
 */
@Entity(tableName = "annotations")
data class Annotation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val type: String,
    val locator: String,
    val text: String,
    val note: String? = null,
    val color: String? = null,
)
