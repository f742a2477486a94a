package com.nordaria.reader.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNBOXED_TYPE_IN_ARGUMENT", "UNBOXED_LOCAL_VARIABLE")
class CachedDefinitionDao_Impl(
  __db: RoomDatabase,
) : CachedDefinitionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedDefinition: EntityInsertAdapter<CachedDefinition> = object :
      EntityInsertAdapter<CachedDefinition>() {
    // OR REPLACE makes a second put for the same word overwrite the earlier row rather than fail.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_definitions` (`word`,`headword`,`definitionHtml`,`createdAt`) VALUES (?,?,?,?)"

    // Placeholders are 1-based and follow the column list in createQuery. Reordering one without
    // the other puts values in the wrong fields.
    protected override fun bind(statement: SQLiteStatement, entity: CachedDefinition) {
      statement.bindText(1, entity.word)
      statement.bindText(2, entity.headword)
      statement.bindText(3, entity.definitionHtml)
      statement.bindLong(4, entity.createdAt)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Writes with read-only off and inside a transaction. Reads below use read-only and no
   * transaction.
   */
  public override suspend fun put(definition: CachedDefinition): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCachedDefinition.insert(_connection, definition)
  }

  public override suspend fun get(word: String): CachedDefinition? {
    val _sql: String = "SELECT * FROM cached_definitions WHERE word = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, word)
        // Columns are looked up by name, so their table order does not matter. A renamed column
        // throws here before any row is read.
        val _columnIndexOfWord: Int = getColumnIndexOrThrow(_stmt, "word")
        val _columnIndexOfHeadword: Int = getColumnIndexOrThrow(_stmt, "headword")
        val _columnIndexOfDefinitionHtml: Int = getColumnIndexOrThrow(_stmt, "definitionHtml")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: CachedDefinition?
        if (_stmt.step()) {
          val _tmpWord: String
          _tmpWord = _stmt.getText(_columnIndexOfWord)
          val _tmpHeadword: String
          _tmpHeadword = _stmt.getText(_columnIndexOfHeadword)
          val _tmpDefinitionHtml: String
          _tmpDefinitionHtml = _stmt.getText(_columnIndexOfDefinitionHtml)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = CachedDefinition(_tmpWord,_tmpHeadword,_tmpDefinitionHtml,_tmpCreatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
