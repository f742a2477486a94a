// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabase
// (net.zetetic:sqlcipher-android), whose native part runs only on Android: the members the app
// calls, handing on to the Android SQLite that runs here (Robolectric's). That SQLite has no codec,
// so the passphrase is taken but the file is stored unencrypted, and SQLCipher's
// `ATTACH ... KEY '<key>'` loses its KEY clause.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.DatabaseErrorHandler
import java.io.Closeable
import android.database.sqlite.SQLiteDatabase as PlainDatabase

class SQLiteDatabase private constructor(private val db: PlainDatabase) : Closeable {

    fun execSQL(sql: String) {
        db.execSQL(withoutKey(sql))
    }

    fun execSQL(sql: String, bindArgs: Array<Any>) {
        db.execSQL(withoutKey(sql), bindArgs)
    }

    fun rawQuery(sql: String, selectionArgs: Array<String>): Cursor = db.rawQuery(sql, selectionArgs)

    override fun close() {
        db.close()
    }

    companion object {
        const val OPEN_READONLY = PlainDatabase.OPEN_READONLY

        private val ATTACH_KEY = Regex("""(?is)^(\s*ATTACH\b.*?)\s+KEY\s+'(?:[^']|'')*'\s*;?\s*$""")

        private fun withoutKey(sql: String): String = ATTACH_KEY.matchEntire(sql)?.groupValues?.get(1) ?: sql

        /**
         * The hook is never called here, whereas SQLCipher calls its preKey and postKey around
         * keying the connection.
         */
        @Suppress("UNUSED_PARAMETER")
        fun openDatabase(
            path: String,
            password: ByteArray,
            factory: PlainDatabase.CursorFactory?,
            flags: Int,
            errorHandler: DatabaseErrorHandler?,
            databaseHook: SQLiteDatabaseHook?,
        ): SQLiteDatabase = SQLiteDatabase(PlainDatabase.openDatabase(path, factory, flags, errorHandler))

        @Suppress("UNUSED_PARAMETER")
        fun openOrCreateDatabase(
            path: String,
            password: String,
            factory: PlainDatabase.CursorFactory?,
            databaseHook: SQLiteDatabaseHook?,
        ): SQLiteDatabase = SQLiteDatabase(PlainDatabase.openOrCreateDatabase(path, factory))
    }
}

/** SQLCipher's hook around keying a connection; the app passes none. */
interface SQLiteDatabaseHook
