package com.nordaria.reader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An online definition, stored under the [word] as tapped. */
@Entity(tableName = "cached_definitions")
data class CachedDefinition(
    @PrimaryKey val word: String,
    val headword: String,
    val definitionHtml: String,
    val createdAt: Long,
)
