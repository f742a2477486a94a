package com.nordaria.reader.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AnnotationDao {
    @Query("SELECT * FROM annotations WHERE bookId = :bookId ORDER BY id")
    fun observeForBook(bookId: Long): Flow<List<Annotation>>

    @Query("SELECT * FROM annotations WHERE bookId = :bookId ORDER BY id")
    suspend fun forBook(bookId: Long): List<Annotation>

    @Query("SELECT * FROM annotations WHERE id = :id")
    suspend fun get(id: Long): Annotation?

    @Insert
    suspend fun insert(annotation: Annotation): Long

    @Query("UPDATE annotations SET color = :color, locator = :locator WHERE id = :id")
    suspend fun setColor(id: Long, color: String, locator: String)

    @Query("UPDATE annotations SET note = :note WHERE id = :id")
    suspend fun setNote(id: Long, note: String?)

    @Query("UPDATE annotations SET text = :text WHERE id = :id")
    suspend fun setText(id: Long, text: String)

    @Query("DELETE FROM annotations WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM annotations WHERE bookId = :bookId")
    suspend fun deleteForBook(bookId: Long)
}
