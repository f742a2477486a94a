package com.nordaria.reader.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class DictMissDao_Impl(
  __db: RoomDatabase,
) : DictMissDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDictMiss: EntityInsertAdapter<DictMiss> = object :
      EntityInsertAdapter<DictMiss>() {
    // OR IGNORE keeps the existing row when the word is already waiting.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `dict_misses` (`word`) VALUES (?)"

    protected override fun bind(statement: SQLiteStatement, entity: DictMiss) {
      statement.bindText(1, entity.word)
    }
  }

  init {
    this.__db = __db
  }

  public override suspend fun insert(miss: DictMiss): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfDictMiss.insert(_connection, miss)
  }

  public override suspend fun all(): List<DictMiss> {
    val _sql: String = "SELECT * FROM dict_misses"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _result: MutableList<DictMiss> = mutableListOf()
        // No ORDER BY is given, so rows come back in whatever order SQLite scans them.
        while (_stmt.step()) {
          val _item: DictMiss
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          _item = DictMiss(_tmpWord)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(words: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM dict_misses WHERE word IN (")
    val _inputSize: Int = words.size
    // The SQL is rebuilt per call with one ? per word. An empty list gives "IN ()", which SQLite
    // accepts and which deletes nothing. A list longer than SQLite's host-parameter limit fails to
    // prepare.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Words bind in list order, starting at index 1. A duplicate word simply binds twice.
        for (_item: String in words) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE completes in a single step and returns no rows to read.
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
