package com.nordaria.reader.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TranslationCacheDao {
    /**
     * One row per text and language pair. A newer result overwrites the older one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entry: CachedTranslation)

    /**
     * Text must match exactly, including case and whitespace, to hit.
     */
    @Query("SELECT * FROM translation_cache WHERE sourceText = :text AND targetLang = :lang")
    suspend fun get(text: String, lang: String): CachedTranslation?
}
