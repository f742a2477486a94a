package com.nordaria.reader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A book on the shelf: its copied file, cover and the saved reading position. */
@Entity(tableName = "books")
data class Book(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val author: String,
    val filePath: String,
    val coverPath: String?,
    /** Saved position: a Readium locator for EPUBs, `{"page": n}` for PDFs. */
    val currentLocatorJson: String?,
    val progression: Double = 0.0,
    val addedAt: Long,
    val lastOpenedAt: Long,
    /** "epub" or "pdf". */
    val format: String,
)
