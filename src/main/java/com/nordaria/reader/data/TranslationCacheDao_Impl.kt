/*
 * Stores and looks up cached translations in a Room-managed SQLite table, keyed by source text and
 * target language. put hands each entry to an insert adapter inside performSuspending. get
 * prepares a select, binds the text and language, and maps the first row to a CachedTranslation or
 * to null. Both methods run against the database passed to the constructor.
 */
package com.nordaria.reader.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNBOXED_TYPE_IN_ARGUMENT", "UNBOXED_LOCAL_VARIABLE")
class TranslationCacheDao_Impl(
  __db: RoomDatabase,
) : TranslationCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedTranslation: EntityInsertAdapter<CachedTranslation>
    = object : EntityInsertAdapter<CachedTranslation>() {
      // With OR REPLACE, a row that clashes with an existing unique key overwrites that row
      // instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `translation_cache` (`sourceText`,`targetLang`,`result`,`createdAt`) VALUES (?,?,?,?)"

      // Bind positions 1 to 4 must follow the column order in the INSERT text above.
      protected override fun bind(statement: SQLiteStatement, entity: CachedTranslation) {
        statement.bindText(1, entity.sourceText)
        statement.bindText(2, entity.targetLang)
        statement.bindText(3, entity.result)
        statement.bindLong(4, entity.createdAt)
      }
    }

  init {
    this.__db = __db
  }

  /**
   * The flags mark this as a write (not read-only) and run it inside a transaction.
   */
  public override suspend fun put(entry: CachedTranslation): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCachedTranslation.insert(_connection, entry)
  }

  public override suspend fun get(text: String, lang: String): CachedTranslation? {
    val _sql: String = "SELECT * FROM translation_cache WHERE sourceText = ? AND targetLang = ?"
    // This lookup is read-only and runs outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, text)
        _argIndex = 2
        _stmt.bindText(_argIndex, lang)
        // Columns are found by name, so the column order of SELECT * does not matter, and a
        // missing column throws.
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfTargetLang: Int = getColumnIndexOrThrow(_stmt, "targetLang")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: CachedTranslation?
        if (_stmt.step()) {
          val _tmpSourceText: String
          _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          val _tmpTargetLang: String
          _tmpTargetLang = _stmt.getText(_columnIndexOfTargetLang)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = CachedTranslation(_tmpSourceText,_tmpTargetLang,_tmpResult,_tmpCreatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
