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
class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBook: EntityInsertAdapter<Book> = object :
      EntityInsertAdapter<Book>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `books` (`id`,`title`,`author`,`filePath`,`coverPath`,`currentLocatorJson`,`progression`,`addedAt`,`lastOpenedAt`,`format`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Book) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.author)
      statement.bindText(4, entity.filePath)
      val _tmpCoverPath: String? = entity.coverPath
      if (_tmpCoverPath == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpCoverPath)
      }
      val _tmpCurrentLocatorJson: String? = entity.currentLocatorJson
      if (_tmpCurrentLocatorJson == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpCurrentLocatorJson)
      }
      statement.bindDouble(7, entity.progression)
      statement.bindLong(8, entity.addedAt)
      statement.bindLong(9, entity.lastOpenedAt)
      statement.bindText(10, entity.format)
    }
  }

  init {
    this.__db = __db
  }

  public override suspend fun insert(book: Book): Long = performSuspending(__db, false, true) {
      _connection ->
    val _result: Long = __insertAdapterOfBook.insertAndReturnId(_connection, book)
    _result
  }

  public override fun observeAll(): Flow<List<Book>> {
    val _sql: String = "SELECT * FROM books ORDER BY lastOpenedAt DESC"
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Book> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readBook(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): Book? {
    val _sql: String = "SELECT * FROM books WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Book?
        if (_stmt.step()) {
          _result = readBook(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun saveProgress(
    id: Long,
    locatorJson: String,
    progression: Double,
    lastOpenedAt: Long,
  ) {
    val _sql: String = "UPDATE books SET currentLocatorJson = ?, progression = ?, lastOpenedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, locatorJson)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, progression)
        _argIndex = 3
        _stmt.bindLong(_argIndex, lastOpenedAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM books WHERE id = ?"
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

  private fun readBook(_stmt: SQLiteStatement): Book {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
    val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _columnIndexOfCoverPath: Int = getColumnIndexOrThrow(_stmt, "coverPath")
    val _columnIndexOfCurrentLocatorJson: Int = getColumnIndexOrThrow(_stmt, "currentLocatorJson")
    val _columnIndexOfProgression: Int = getColumnIndexOrThrow(_stmt, "progression")
    val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
    val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
    val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
    val _tmpId: Long
    _tmpId = _stmt.getLong(_columnIndexOfId)
    val _tmpTitle: String
    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
    val _tmpAuthor: String
    _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
    val _tmpFilePath: String
    _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
    val _tmpCoverPath: String?
    if (_stmt.isNull(_columnIndexOfCoverPath)) {
      _tmpCoverPath = null
    } else {
      _tmpCoverPath = _stmt.getText(_columnIndexOfCoverPath)
    }
    val _tmpCurrentLocatorJson: String?
    if (_stmt.isNull(_columnIndexOfCurrentLocatorJson)) {
      _tmpCurrentLocatorJson = null
    } else {
      _tmpCurrentLocatorJson = _stmt.getText(_columnIndexOfCurrentLocatorJson)
    }
    val _tmpProgression: Double
    _tmpProgression = _stmt.getDouble(_columnIndexOfProgression)
    val _tmpAddedAt: Long
    _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
    val _tmpLastOpenedAt: Long
    _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
    val _tmpFormat: String
    _tmpFormat = _stmt.getText(_columnIndexOfFormat)
    return Book(_tmpId,_tmpTitle,_tmpAuthor,_tmpFilePath,_tmpCoverPath,_tmpCurrentLocatorJson,_tmpProgression,_tmpAddedAt,_tmpLastOpenedAt,_tmpFormat)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
