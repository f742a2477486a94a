package com.nordaria.reader.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedDefinitionDao {
    /**
     * Matches the word exactly as stored, so a word tapped with different casing is a separate
     * entry.
     */
    @Query("SELECT * FROM cached_definitions WHERE word = :word")
    suspend fun get(word: String): CachedDefinition?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(definition: CachedDefinition)
}
