package com.nordaria.reader.data

import androidx.room.Entity

/** A machine translation of [sourceText] into [targetLang], kept to save repeated calls. */
@Entity(tableName = "translation_cache", primaryKeys = ["sourceText", "targetLang"])
data class CachedTranslation(
    val sourceText: String,
    val targetLang: String,
    val result: String,
    val createdAt: Long,
)
