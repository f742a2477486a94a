package com.nordaria.reader.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface DictMissDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(miss: DictMiss)
}
