package com.nordaria.reader.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNBOXED_TYPE_IN_ARGUMENT", "UNBOXED_LOCAL_VARIABLE")
class AnnotationDao_Impl(
  __db: RoomDatabase,
) : AnnotationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAnnotation: EntityInsertAdapter<Annotation> = object :
      EntityInsertAdapter<Annotation>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `annotations` (`id`,`bookId`,`type`,`locator`,`text`,`note`,`color`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Annotation) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.bookId)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.locator)
      statement.bindText(5, entity.text)
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpNote)
      }
      val _tmpColor: String? = entity.color
      if (_tmpColor == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpColor)
      }
    }
  }

  init {
    this.__db = __db
  }

  public override suspend fun insert(annotation: Annotation): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAnnotation.insertAndReturnId(_connection, annotation)
    _result
  }

  public override fun observeForBook(bookId: Long): Flow<List<Annotation>> {
    val _sql: String = "SELECT * FROM annotations WHERE bookId = ? ORDER BY id"
    return createFlow(__db, false, arrayOf("annotations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _result: MutableList<Annotation> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readAnnotation(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forBook(bookId: Long): List<Annotation> {
    val _sql: String = "SELECT * FROM annotations WHERE bookId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _result: MutableList<Annotation> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readAnnotation(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): Annotation? {
    val _sql: String = "SELECT * FROM annotations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Annotation?
        if (_stmt.step()) {
          _result = readAnnotation(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setColor(
    id: Long,
    color: String,
    locator: String,
  ) {
    val _sql: String = "UPDATE annotations SET color = ?, locator = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, color)
        _argIndex = 2
        _stmt.bindText(_argIndex, locator)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setNote(id: Long, note: String?) {
    val _sql: String = "UPDATE annotations SET note = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (note == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, note)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setText(id: Long, text: String) {
    val _sql: String = "UPDATE annotations SET text = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, text)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM annotations WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForBook(bookId: Long) {
    val _sql: String = "DELETE FROM annotations WHERE bookId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readAnnotation(_stmt: SQLiteStatement): Annotation {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfLocator: Int = getColumnIndexOrThrow(_stmt, "locator")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
    val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
    val _tmpId: Long
    _tmpId = _stmt.getLong(_columnIndexOfId)
    val _tmpBookId: Long
    _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
    val _tmpType: String
    _tmpType = _stmt.getText(_columnIndexOfType)
    val _tmpLocator: String
    _tmpLocator = _stmt.getText(_columnIndexOfLocator)
    val _tmpText: String
    _tmpText = _stmt.getText(_columnIndexOfText)
    val _tmpNote: String?
    if (_stmt.isNull(_columnIndexOfNote)) {
      _tmpNote = null
    } else {
      _tmpNote = _stmt.getText(_columnIndexOfNote)
    }
    val _tmpColor: String?
    if (_stmt.isNull(_columnIndexOfColor)) {
      _tmpColor = null
    } else {
      _tmpColor = _stmt.getText(_columnIndexOfColor)
    }
    return Annotation(_tmpId,_tmpBookId,_tmpType,_tmpLocator,_tmpText,_tmpNote,_tmpColor)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
