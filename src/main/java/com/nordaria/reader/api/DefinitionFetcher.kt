package com.nordaria.reader.api

import com.nordaria.reader.App
import com.nordaria.reader.data.CachedDefinition
import com.nordaria.reader.data.DictionaryRepository

/**
 * The resolver behind a dictionary tap on an unknown word: it answers from the local
 * [CachedDefinition] cache when it can, and only asks the Sarphat API when it must.
 */
class DefinitionFetcher(private val app: App) {

    /**
     * Outcome of a lookup: a definition, a confirmed non-word, or no answer this time.
     */
    sealed interface Result {
        data class Found(val entry: DictionaryRepository.Entry) : Result
        data object NotAWord : Result
        data object Unavailable : Result
    }

    /**
     * Only Found answers from the API are cached; NotAWord and Failed are not stored, so the API
     * is asked again for them next time.
     */
    suspend fun fetch(word: String): Result {
        val dao = app.database.cachedDefinitionDao()

        // 1. Cache first.
        dao.get(word)?.let {
            return Result.Found(DictionaryRepository.Entry(it.headword, it.definitionHtml))
        }

        // API disabled: nothing more to look up.
        if (!app.sarphatApi.enabled) return Result.Unavailable

        // 2. Cache miss — one API call, then remember the answer for next time.
        return when (val def = app.sarphatApi.define(word)) {
            is SarphatApi.Definition.Found -> {
                // Stored under the word as tapped, which may differ from the headword, so the same
                // tap hits the cache next time.
                dao.put(
                    CachedDefinition(word, def.headword, def.definitionHtml, System.currentTimeMillis())
                )
                Result.Found(DictionaryRepository.Entry(def.headword, def.definitionHtml))
            }
            SarphatApi.Definition.NotAWord -> Result.NotAWord
            // A failed call maps to Unavailable, the same result as a disabled API.
            SarphatApi.Definition.Failed -> Result.Unavailable
        }
    }
}
