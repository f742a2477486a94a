package com.nordaria.reader.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DictMissDao {
    /**
     * Reporting the same word twice keeps the single existing row and raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(miss: DictMiss)

    @Query("SELECT * FROM dict_misses")
    suspend fun all(): List<DictMiss>

    /**
     * Room expands the list into one placeholder per word.
     */
    @Query("DELETE FROM dict_misses WHERE word IN (:words)")
    suspend fun delete(words: List<String>)
}
