/*
 * Translates text through the gtx web endpoint and remembers each answer by text and target code.
 * translate checks the cache first; on a miss, fetch makes a blocking HTTP call on the IO
 * dispatcher and joins the translated sentences, and only a successful result is written back to
 * the cache. Failures come back as a failed Result, so callers never see an exception thrown from
 * translate.
 */
package com.nordaria.reader.translate

import com.nordaria.reader.data.CachedTranslation
import com.nordaria.reader.data.TranslationCacheDao
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Google's "gtx" translate endpoint, with answers kept in the translation cache. Its address is
 * the `gtx.url` system property, by default Google's.
 */
class GtxTranslator(
    private val client: OkHttpClient,
    private val cache: TranslationCacheDao,
) : Translator {

    /**
     * The system property is read again every time base is used, so a change to it takes effect on
     * the next request.
     */
    private val base get() = (System.getProperty(URL_PROPERTY) ?: DEFAULT_URL).toHttpUrl()

    override suspend fun translate(text: String, targetCode: String): Result<String> {
        // A cached answer is returned without any network call.
        cache.get(text, targetCode)?.let { return Result.success(it.result) }
        // Any exception thrown by fetch becomes a failed Result, including RateLimited for HTTP
        // 429, IOException for other error statuses, and JSON errors.
        return runCatching { fetch(text, targetCode) }
            .onSuccess { cache.put(CachedTranslation(text, targetCode, it, System.currentTimeMillis())) }
    }

    private suspend fun fetch(text: String, targetCode: String): String = withContext(Dispatchers.IO) {
        val url = base.newBuilder().addPathSegments("translate_a/single")
            .addQueryParameter("client", "gtx")
            .addQueryParameter("sl", "auto")
            .addQueryParameter("tl", targetCode)
            .addQueryParameter("dt", "t")
            .addQueryParameter("q", text)
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code == 429) throw Translator.RateLimited()
            if (!response.isSuccessful) throw IOException("translation failed: HTTP ${response.code}")
            // The answer starts with the list of translated sentences, each [translated, source, ...].
            val sentences = JSONArray(response.body!!.string()).getJSONArray(0)
            // Sentences are joined with no separator, and a sentence whose first element is null
            // adds nothing. For example, [["Hola","Hello"],[" mundo"," world"]] becomes "Hola
            // mundo".
            buildString {
                for (i in 0 until sentences.length()) {
                    val sentence = sentences.getJSONArray(i)
                    if (!sentence.isNull(0)) append(sentence.getString(0))
                }
            }
        }
    }

    companion object {
        const val URL_PROPERTY = "gtx.url"
        private const val DEFAULT_URL = "https://translate.googleapis.com"
    }
}
