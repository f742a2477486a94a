package com.nordaria.reader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A word the dictionary could not define, waiting to be reported. */
@Entity(tableName = "dict_misses")
data class DictMiss(
    @PrimaryKey val word: String,
)
