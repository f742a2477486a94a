package com.nordaria.reader.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class DictMissDao_Impl(
  __db: RoomDatabase,
) : DictMissDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDictMiss: EntityInsertAdapter<DictMiss> = object :
      EntityInsertAdapter<DictMiss>() {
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
