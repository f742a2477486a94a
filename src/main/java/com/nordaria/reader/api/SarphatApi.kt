package com.nordaria.reader.api

import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own server: online definitions, the latest release, feedback and dictionary misses.
 * Its address is the `sarphat.api.url` system property; with none set the API is off.
 */
class SarphatApi(private val client: OkHttpClient) {

    sealed interface Definition {
        data class Found(val headword: String, val definitionHtml: String) : Definition
        data object NotAWord : Definition
        data object Failed : Definition
    }

    /** A published release: the update offer shows [versionName] and opens [url]. */
    data class Release(val versionCode: Int, val versionName: String, val url: String)

    private val base get() = System.getProperty(URL_PROPERTY)?.toHttpUrlOrNull()

    val enabled: Boolean get() = base != null

    /** The server answers 404 for a word it knows is none. */
    suspend fun define(word: String): Definition = send("v1/define", "word" to word) { response ->
        when {
            response.code == 404 -> Definition.NotAWord
            !response.isSuccessful -> Definition.Failed
            else -> JSONObject(response.body!!.string()).let {
                Definition.Found(it.getString("headword"), it.getString("definitionHtml"))
            }
        }
    } ?: Definition.Failed

    suspend fun latestRelease(): Release? = send("v1/release/latest") { response ->
        if (!response.isSuccessful) return@send null
        JSONObject(response.body!!.string()).let {
            Release(it.getInt("versionCode"), it.getString("versionName"), it.getString("url"))
        }
    }

    suspend fun postFeedback(message: String, version: String, deviceInfo: String): Boolean {
        val body = JSONObject().put("message", message).put("version", version).put("deviceInfo", deviceInfo)
        return send("v1/feedback", body = body) { it.isSuccessful } ?: false
    }

    /** Sends the words the dictionary could not define; true when the server took them. */
    suspend fun reportMisses(words: List<String>): Boolean =
        send("v1/misses", body = JSONObject().put("words", JSONArray(words))) { it.isSuccessful } ?: false

    /**
     * Calls [path] with the [query] parameter, posting [body] as JSON when given; null when the API
     * is off or the call fails.
     */
    private suspend fun <T> send(
        path: String,
        query: Pair<String, String>? = null,
        body: JSONObject? = null,
        read: (Response) -> T,
    ): T? = withContext(Dispatchers.IO) {
        val url = base?.newBuilder()?.addPathSegments(path)
            ?.apply { if (query != null) addQueryParameter(query.first, query.second) }
            ?.build() ?: return@withContext null
        val request = Request.Builder().url(url)
            .apply { if (body != null) post(body.toString().toRequestBody(JSON)) }
            .build()
        runCatching { client.newCall(request).execute().use(read) }
            .onFailure { Log.w("SarphatApi", "$path failed: ${it.message}") }
            .getOrNull()
    }

    companion object {
        const val URL_PROPERTY = "sarphat.api.url"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Sent with feedback: maker, model and Android version. */
        val deviceInfo: String
            get() = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    }
}
