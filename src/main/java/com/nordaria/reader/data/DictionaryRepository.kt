package com.nordaria.reader.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Bundled English dictionary, opened read-only from a SQLCipher database. Two tables matter:
 * `dictionary` (headword -> HTML definition) and `wordforms` (inflected form -> its headword).
 *
 * The encrypted `dictionary.db.enc` asset is imported into private app storage when the
 * database is missing or [DICT_VERSION] changes, then opened with the app passphrase.
 */
class DictionaryRepository(private val context: Context) {

    data class Entry(val word: String, val definitionHtml: String)
    /** A selectable suggestion row: the displayed headword and its dedup key. */
    data class Suggestion(val word: String, val stripword: String)

    @Volatile private var db: SQLiteDatabase? = null
    private val lock = Any()

    private val database: SQLiteDatabase
        get() = db ?: synchronized(lock) { db ?: openDatabase().also { db = it } }

    // The dictionary passphrase is provided by DictKey.
    private fun passphrase(): String = DictKey.get()

    private fun openDatabase(): SQLiteDatabase {
        val dbFile = File(context.filesDir, "dictionary.db")
        val prefs = context.getSharedPreferences("dictionary", Context.MODE_PRIVATE)
        if (!dbFile.exists() || prefs.getInt("version", 0) != DICT_VERSION) {
            // The old file is removed first so openOrCreateDatabase starts from an empty file
            // instead of adding tables to an older import.
            dbFile.delete()
            importFromEncryptedAsset(dbFile)
            // The version is written only after the import returns, so a failed import is tried
            // again on the next open. apply() writes in the background; if the process dies before
            // it lands, the next open imports again.
            prefs.edit().putInt("version", DICT_VERSION).apply()
        }

        return SQLiteDatabase.openDatabase(
            dbFile.absolutePath,
            passphrase().toByteArray(Charsets.UTF_8),
            null,
            SQLiteDatabase.OPEN_READONLY,
            null,
            null,
        )
    }

    /**
     * Decrypts the bundled OpenSSL `dictionary.db.enc` (AES-256-CBC, PBKDF2) into a cache-dir
     * temp file, then copies its schema and rows into the SQLCipher file. The plaintext temp
     * is deleted once the import finishes or fails.
     */
    private fun importFromEncryptedAsset(dbFile: File) {
        // Purge prior import artifacts: this exact temp name, plus any leftover
        // "dictionary*.db" in the cache dir.
        context.cacheDir.listFiles { f ->
            f.name == PLAIN_TEMP || (f.name.startsWith("dictionary") && f.name.endsWith(".db"))
        }?.forEach { it.delete() }

        val temp = File(context.cacheDir, PLAIN_TEMP)
        try {
            decryptTo(context.assets.open("dictionary.db.enc"), temp)

            // Copy the decrypted plaintext into the encrypted target via ATTACH, on a
            // separate connection that is closed afterwards.
            SQLiteDatabase.openOrCreateDatabase(dbFile.absolutePath, DictKey.get(), null, null).use { main ->
                main.execSQL("ATTACH DATABASE ? AS plain KEY ''", arrayOf<Any>(temp.absolutePath))
                // Read the plaintext schema, then create and fill all tables first and only
                // afterwards create the indexes.
                val tables = ArrayList<Pair<String, String>>()
                val indexSql = ArrayList<String>()
                // Objects named sqlite_% are excluded, and so are autoindexes, whose sql is NULL.
                // Every row that is not a table is kept as DDL and replayed after all tables are
                // filled.
                main.rawQuery("SELECT type, name, sql FROM plain.sqlite_master WHERE name NOT LIKE 'sqlite_%' AND sql IS NOT NULL", emptyArray<String>()).use { c ->
                    while (c.moveToNext()) {
                        if (c.getString(0) == "table") tables.add(c.getString(1) to c.getString(2))
                        else indexSql.add(c.getString(2))
                    }
                }
                for ((table, ddl) in tables) {
                    main.execSQL(ddl)
                    // SELECT * is safe here because the target table was just created from the
                    // same DDL, so the columns are in the same order.
                    main.execSQL("INSERT INTO main.\"$table\" SELECT * FROM plain.\"$table\"")
                }
                // Indexes are built once over the filled tables rather than updated row by row
                // during the inserts.
                for (ddl in indexSql) main.execSQL(ddl)
                main.execSQL("DETACH DATABASE plain")
            }
        } finally {
            temp.delete() // never keep the plaintext dictionary, success or failure
        }
    }

    /**
     * Decrypt a salted OpenSSL stream ("Salted__" + 8-byte salt) to [out], streaming so only
     * one buffer is ever in RAM. Closes [input]. Throws on a bad/missing header.
     */
    private fun decryptTo(input: java.io.InputStream, out: File) {
        input.use { ins ->
            val header = ByteArray(16)
            // readFully is used because a single read() may return fewer than 16 bytes before EOF.
            // A short header counts as missing.
            if (readFully(ins, header) != 16 || String(header, 0, 8, Charsets.US_ASCII) != SALT_MAGIC) {
                throw IllegalStateException("dictionary.db.enc: not an OpenSSL salted blob")
            }
            val salt = header.copyOfRange(8, 16)
            val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            // One derivation yields the key followed by the IV.
            val material = skf.generateSecret(PBEKeySpec(passphrase().toCharArray(), salt, ITERS, (KEY_LEN + IV_LEN) * 8)).encoded
            val key = SecretKeySpec(material, 0, KEY_LEN, "AES")
            val iv = IvParameterSpec(material, KEY_LEN, IV_LEN)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            FileOutputStream(out).use { fos ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    // update() may return an empty array while it holds back a partial block;
                    // writing that is harmless.
                    fos.write(cipher.update(buf, 0, n))
                }
                // doFinal() flushes the last block and strips the PKCS5 padding. It throws if the
                // padding does not check, which stops the import before any table is copied.
                fos.write(cipher.doFinal())
            }
        }
    }

    private fun readFully(ins: java.io.InputStream, target: ByteArray): Int {
        // Returns how many bytes were read, which is less than target.size only when the stream
        // ended early.
        var off = 0
        while (off < target.size) {
            val n = ins.read(target, off, target.size - off)
            if (n < 0) break
            off += n
        }
        return off
    }

    /** True if [text] normalizes to a single word worth a dictionary lookup. */
    fun isSingleWord(text: String): Boolean = normalize(text) != null

    /** The normalized single word for [text], or null if it isn't a word (for exact lookups). */
    fun normalized(text: String): String? = normalize(text)

    /**
     * Entries for [text]: exact stripword or headword match first, then inflected forms via
     * `wordforms`. Empty if [text] isn't a single word; null = DB unavailable.
     */
    suspend fun lookup(text: String): List<Entry>? = withContext(Dispatchers.IO) {
        val word = normalize(text) ?: return@withContext emptyList()
        // Any failure to open or import is logged and reported as null, so callers can tell it
        // apart from "no entries".
        val db = try { database } catch (e: Exception) { Log.e(TAG, "dictionary unavailable", e); return@withContext null }
        // Keyed by _id so a row matching both stripword and lower(word) appears once. Insertion
        // order keeps the query order.
        val out = LinkedHashMap<Long, Entry>()
        db.rawQuery(
            "SELECT _id, word, definition FROM dictionary WHERE stripword = ? OR lower(word) = ? LIMIT 4",
            arrayOf(word, word),
        ).use { c -> while (c.moveToNext()) out[c.getLong(0)] = Entry(c.getString(1), c.getString(2)) }
        // Inflected forms are searched only when nothing matched exactly. For example, an exact
        // headword hit means wordforms is never queried.
        if (out.isEmpty()) {
            db.rawQuery(
                "SELECT d._id, d.word, d.definition FROM wordforms w JOIN dictionary d ON d._id = w.dict_id WHERE w.form = ? LIMIT 4",
                arrayOf(word),
            ).use { c -> while (c.moveToNext()) out[c.getLong(0)] = Entry(c.getString(1), c.getString(2)) }
        }
        out.values.toList()
    }

    /**
     * Prefix suggestions for autocomplete. Range-scans `stripword` for [prefix], grouped by
     * stripword so each key is listed once, at most [limit] rows.
     *
     * Returns `word` (shown as-is) together with its `stripword` dedup key; entry HTML is not
     * fetched here. Empty for an empty prefix key or on failure.
     */
    suspend fun suggestions(prefix: String, limit: Int = 60): List<Suggestion> = withContext(Dispatchers.IO) {
        val key = prefixKey(prefix)
        // Empty or whitespace-only input gives an empty key, which would otherwise match every
        // stripword.
        if (key.isEmpty()) return@withContext emptyList()
        try {
            val db = database
            // U+10FFFF is past every real stripword, so [key, key+U+10FFFF) covers the prefix
            // without needing LIKE (and so without LIKE-metacharacter escaping concerns).
            db.rawQuery(
                "SELECT word, stripword FROM dictionary WHERE stripword >= ? AND stripword < ? " +
                    "GROUP BY stripword ORDER BY stripword LIMIT $limit",
                arrayOf(key, key + "\uDBFF\uDFFF"),
            ).use { c ->
                val result = ArrayList<Suggestion>()
                // Because of GROUP BY, word is taken from one of the rows sharing that stripword.
                while (c.moveToNext()) result.add(Suggestion(c.getString(0), c.getString(1)))
                result
            }
        } catch (e: Exception) {
            Log.e(TAG, "suggestions failed", e)
            emptyList()
        }
    }

    /** All entries sharing an exact [stripword] (the headwords behind one suggestion row).
     *  null = DB unavailable. */
    suspend fun entriesForStripword(stripword: String): List<Entry>? = withContext(Dispatchers.IO) {
        try {
            database.rawQuery(
                "SELECT _id, word, definition FROM dictionary WHERE stripword = ? LIMIT 4",
                arrayOf(stripword),
            ).use { c ->
                val out = LinkedHashMap<Long, Entry>()
                // Keyed by _id, like lookup, so the result order follows the query.
                while (c.moveToNext()) out[c.getLong(0)] = Entry(c.getString(1), c.getString(2))
                out.values.toList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "dictionary unavailable", e); null
        }
    }

    /** Prefix key for suggestions: same NFKC + lowercase + apostrophe fold as normalize(), but
     *  KEEPS a trailing space (so "she " is a real, intact prefix). Leading whitespace is trimmed. */
    private fun prefixKey(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
            .replace('’', '\'').trimStart()

    /**
     * Normalize one word for lookup, or null if [text] isn't a single word.
     */
    private fun normalize(text: String): String? {
        // NFKC folds compatibility forms before lowercasing, and U+2019 becomes an ASCII
        // apostrophe so both spellings of "don't" compare equal.
        val word = Normalizer.normalize(text, Normalizer.Form.NFKC).trim().lowercase(Locale.ROOT).replace('’', '\'')
        // Trim leading/trailing characters that are not letters, hyphens or apostrophes.
        val w = word.trim { !it.isLetter() && it != '-' && it != '\'' }
        // More than 48 characters, or any inner whitespace, means the text is not a single word.
        // For example, "ice cream" gives null.
        if (w.isEmpty() || w.length > 48 || w.any { it.isWhitespace() }) return null
        // Anything containing an ASCII letter is looked up as-is.
        if (w.any { it in 'a'..'z' }) return w
        // Otherwise only a single Greek letter is admitted.
        return w.takeIf { isGreekLetter(it) }
    }

    /** True for one Greek letter (U+0370–U+03FF, U+1F00–U+1FFF), the micro sign U+00B5 or the ohm sign U+2126. */
    private fun isGreekLetter(w: String): Boolean {
        if (w.length != 1) return false
        val c = w[0]
        // The micro sign and ohm sign are listed separately, although NFKC in normalize() maps
        // both into the Greek block before this check.
        return (c in '\u0370'..'\u03FF') || (c in '\u1F00'..'\u1FFF') || c == '\u00B5' || c == '\u2126'
    }

    companion object {
        private const val TAG = "DictionaryRepository"
        // Bump to force a one-time re-import from the encrypted asset.
        private const val DICT_VERSION = 30
        // Cache-dir temp file holding the decrypted plaintext during import.
        private const val PLAIN_TEMP = "dictionary-import.db"
        // OpenSSL `enc` salted-blob header: "Salted__" + 8-byte salt (16 total).
        private const val SALT_MAGIC = "Salted__"
        private const val ITERS = 100_000  // PBKDF2-HMAC-SHA256 iterations
        private const val KEY_LEN = 32     // AES-256
        private const val IV_LEN = 16

        init {
            // The native SQLCipher library must be loaded before any SQLiteDatabase call, so it is
            // loaded when the companion is initialized.
            System.loadLibrary("sqlcipher")
        }
    }
}
