/*
 * Exercises the dictionary repository on the app's bundled data: its import into filesDir once per
 * version, lookups that normalize text and fall back to inflected forms, prefix suggestions, and
 * the single-word check. Most tests use the App's shared repository. The import test builds fresh
 * instances to act as later launches, which is how it sees whether the stored copy is kept or
 * replaced.
 */
package com.nordaria.reader.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.nordaria.reader.App
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictionaryRepositoryTest {
    private val context: App = ApplicationProvider.getApplicationContext()

    /** The app's repository; a later launch of the app builds a new one, as App does. */
    private fun repository(fresh: Boolean = false) = if (fresh) DictionaryRepository(context) else context.dictionaryRepository

    /**
     * A null result stays null here, so a lookup that returns null fails the equality check
     * instead of throwing in this helper.
     */
    private fun words(entries: List<DictionaryRepository.Entry>?) = entries?.map { it.word }

    @Test
    fun importsTheEncryptedAssetOncePerVersion() = runBlocking {
        assertEquals(listOf("book"), words(repository().lookup("book")))
        val dbFile = File(context.filesDir, "dictionary.db")
        // The temporary copy in the cache dir is expected to be gone once the import has finished.
        assertFalse(File(context.cacheDir, "dictionary-import.db").exists())
        // A row added to the imported copy stays while the version is unchanged...
        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("INSERT INTO dictionary(word, stripword, definition) VALUES ('zzz', 'zzz', 'added')")
        }
        assertEquals(listOf("zzz"), words(repository(fresh = true).lookup("zzz")))
        // ...and goes when another version asks for a new import.
        context.getSharedPreferences("dictionary", Context.MODE_PRIVATE).edit().putInt("version", 29).commit()
        // The stored version is now 29, which differs from the 30 the repository records after an
        // import, so the fresh instance imports again and the added row is lost.
        assertEquals(emptyList<String>(), words(repository(fresh = true).lookup("zzz")))
        assertEquals(30, context.getSharedPreferences("dictionary", Context.MODE_PRIVATE).getInt("version", 0))
    }

    @Test
    fun looksUpExactWordsThenInflectedForms() = runBlocking {
        val repo = repository()
        assertTrue(repo.lookup("Dictionary")!!.single().definitionHtml.contains("list of words"))
        // Curly quotes and the comma are stripped and the case is folded before "children" falls
        // back to its base form "child".
        assertEquals(listOf("child"), words(repo.lookup("“Children,”")))
        assertEquals(listOf("go"), words(repo.lookup("went")))
        assertEquals(listOf("α"), words(repo.lookup("Α")))
    }

    @Test
    fun suggestsHeadwordsByPrefixOncePerStripword() = runBlocking {
        val repo = repository()
        assertEquals(listOf("she", "sheep", "shelf", "shell", "shelter"), repo.suggestions("She").map { it.word })
        // "resume" and "résumé" share one stripword, so only one suggestion comes back for the
        // prefix.
        assertEquals(listOf("resume"), repo.suggestions("resu").map { it.stripword })
        assertEquals(listOf("ice cream"), repo.suggestions("ice c").map { it.word })
        assertEquals(emptyList<DictionaryRepository.Suggestion>(), repo.suggestions("  "))
    }

    @Test
    fun listsEveryHeadwordOfAStripword() = runBlocking {
        assertEquals(setOf("resume", "résumé"), words(repository().entriesForStripword("resume"))!!.toSet())
    }

    @Test
    fun textThatIsNoSingleWordFindsNothing() = runBlocking {
        val repo = repository()
        assertFalse(repo.isSingleWord("ice cream"))
        assertEquals(emptyList<DictionaryRepository.Entry>(), repo.lookup("ice cream"))
        // A token made only of digits is no word, so normalization yields null.
        assertNull(repo.normalized("1984"))
        assertEquals("don't", repo.normalized("Don’t!"))
    }
}
