package com.nordaria.reader.api

import com.nordaria.reader.App
import com.nordaria.reader.data.DictMiss

/**
 * Stores a word the dictionary could not define and queues it for reporting, quietly.
 */
class MissReporter(private val app: App) {

    suspend fun record(word: String) {
        // API disabled: an unknown word isn't stored or sent anywhere.
        if (!app.sarphatApi.enabled) return

        // Trim and lowercase first, so " Dog" and "dog" store as one miss and the regex needs only
        // lowercase.
        val normalized = word.trim().lowercase()
        // Bound what we persist and ship: length-cap, and allow only English letters — so
        // junk taps (numbers, symbols, other scripts) are never stored.
        if (normalized.isEmpty() || normalized.length > 48) return
        // For example "don't" and "well-known" pass, while "abc1", "-a" and "a--b" fail.
        if (!ENGLISH_WORD.matches(normalized)) return
        val dao = app.database.dictMissDao()
        dao.insert(DictMiss(normalized))
        // Enqueued on every recorded miss.
        ReportWorker.enqueue(app)
    }

    companion object {
        // English words only: letters, with internal apostrophes/hyphens (don't, well-known).
        private val ENGLISH_WORD = Regex("^[a-z]+(?:['\u2019-][a-z]+)*$")
    }
}
