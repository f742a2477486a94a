/*
 * Tests the app's translator against a MockWebServer, whose address reaches the translator through
 * a system property set before each test and cleared after it. The first test checks that the
 * sentence pieces of one response are joined, that a repeated lookup sends no second request, and
 * which path and query the one request used. The second test checks that a 429 answer becomes a
 * RateLimited failure and is not cached, so the next call reaches the server again.
 */
package com.nordaria.reader.translate

import androidx.test.core.app.ApplicationProvider
import com.nordaria.reader.App
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Translation through App's translator, the target from TranslateSettings. */
@RunWith(RobolectricTestRunner::class)
class GtxTranslatorTest {
    private val server = MockWebServer()
    private lateinit var app: App

    @Before
    fun setUp() {
        server.start()
        // Clearing this in tearDown keeps later tests from pointing at a server that has been shut
        // down.
        System.setProperty(GtxTranslator.URL_PROPERTY, server.url("/").toString())
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() {
        System.clearProperty(GtxTranslator.URL_PROPERTY)
        server.shutdown()
    }

    @Test
    fun translationIsJoinedFromSentencesAndCached() = runBlocking {
        TranslateSettings.setTarget(app, "th")
        server.enqueue(
            MockResponse().setBody("""[[["สวัสดี ","Hello. ",null,null,10],["เพื่อน","Friend",null,null,10]],null,"en"]"""),
        )

        val code = TranslateSettings.target(app).code
        assertEquals("สวัสดี เพื่อน", app.translator.translate("Hello. Friend", code).getOrThrow())
        // The same text and code a second time. The request count of 1 below shows that this
        // answer came from the cache.
        assertEquals("สวัสดี เพื่อน", app.translator.translate("Hello. Friend", code).getOrThrow())

        assertEquals(1, server.requestCount)
        val url = server.takeRequest().requestUrl!!
        assertEquals("/translate_a/single", url.encodedPath)
        // Mapping the names through queryParameter yields their values in the same order, so one
        // list comparison checks all five.
        assertEquals(listOf("gtx", "auto", "th", "t", "Hello. Friend"), listOf("client", "sl", "tl", "dt", "q").map(url::queryParameter))
    }

    @Test
    fun rateLimitedAnswerIsARateLimitedFailureAndNotCached() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(429))
        // This answer is used only if the 429 failure was not cached. That is why the second call
        // must return its text.
        server.enqueue(MockResponse().setBody("""[[["ရေ","water",null,null,10]],null,"en"]"""))

        assertTrue(app.translator.translate("water", "my").exceptionOrNull() is Translator.RateLimited)
        assertEquals("ရေ", app.translator.translate("water", "my").getOrThrow())
    }
}
