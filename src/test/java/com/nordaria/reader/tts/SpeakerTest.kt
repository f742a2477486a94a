/*
 * Tests the app's speaker, with Edge's speech service faked by a MockWebServer WebSocket and
 * Robolectric shadows standing in for media playback and the device TTS engine. settle pumps the
 * main looper until a condition holds, so callbacks posted by the speaker can run. The first test
 * answers the SSML message with turn.start, one binary audio frame and turn.end. It then checks
 * the voice, the rate, the XML escaping, the playing state, and that toggle pauses. The second
 * test makes every Edge attempt fail with 503. English then falls back to the device engine, while
 * Burmese only yields the needs-internet notice.
 */
package com.nordaria.reader.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.nordaria.reader.App
import com.nordaria.reader.R
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Speech through App's speaker, Edge's service faked by a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class SpeakerTest {
    private val server = MockWebServer()
    private lateinit var app: App

    @Before
    fun setUp() {
        server.start()
        System.setProperty(EdgeSpeech.URL_PROPERTY, "ws://${server.hostName}:${server.port}")
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() {
        System.clearProperty(EdgeSpeech.URL_PROPERTY)
        server.shutdown()
    }

    /**
     * Runs main-looper tasks every 20 ms until the condition holds or 10 s pass. It does not fail
     * on timeout, so the assertions that follow report the failure.
     */
    private fun settle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun edgeAudioPlaysAndPauses() {
        var ssml = ""
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Other client messages get no answer. Only the one carrying the SSML request
                // triggers the reply.
                if ("Path:ssml" !in text) return
                ssml = text
                webSocket.send("X-RequestId:1\r\nPath:turn.start\r\n\r\n{}")
                val head = "X-RequestId:1\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n".toByteArray()
                // The binary frame is a two-byte header length, then the header text, then the
                // audio bytes. The length fits the second byte alone because this header is short.
                webSocket.send((byteArrayOf(0, head.size.toByte()) + head + byteArrayOf(-1, -13, 100)).toByteString())
                webSocket.send("X-RequestId:1\r\nPath:turn.end\r\n\r\n{}")
            }
        }))
        // The host's part: what a device's decoder would tell of the audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("MediaDataSource"), ShadowMediaPlayer.MediaInfo(800, 0))
        // A rate of 1.5 is expected to appear in the SSML as +50%, which is checked below.
        TtsSettings.setRate(app, 1.5f, TtsSettings.Profile.SENTENCE)

        app.speaker.speak("Tom & Jerry", "s1", TtsSettings.Profile.SENTENCE)
        settle { app.speaker.state.value.phase == Speaker.Phase.PLAYING }

        assertEquals(Speaker.Speech("s1", Speaker.Phase.PLAYING), app.speaker.state.value)
        // Passing the captured SSML as the message shows it when the check fails. The ampersand
        // must arrive escaped as &amp;.
        assertTrue(ssml, listOf("(en-US, AndrewNeural)", "rate='+50%'", ">Tom &amp; Jerry<").all { it in ssml })
        // Toggling while playing pauses at once, with no looper pumping needed before the check.
        app.speaker.toggle()
        assertEquals(Speaker.Phase.PAUSED, app.speaker.state.value.phase)
    }

    @Test
    fun noEdgeAudioFallsBackToTheDeviceForEnglishAndNoticesOtherwise() {
        // Two speak calls, each trying two voices, use up these four failures.
        repeat(4) { server.enqueue(MockResponse().setResponseCode(503)) }

        app.speaker.speak("Good morning", "en", TtsSettings.Profile.SENTENCE)
        settle { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The host's part: the device engine reports that it is ready.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Good morning", engine.lastSpokenText)
        // Speech from the device engine is reported as not pausable, unlike Edge audio.
        assertEquals(Speaker.Speech("en", Speaker.Phase.PLAYING, canPause = false), app.speaker.state.value)

        var notice = ""
        // The trailing lambda receives the notice text when no voice can speak.
        app.speaker.speak("မင်္ဂလာပါ", "my", TtsSettings.Profile.WORD) { notice = it }
        settle { notice.isNotEmpty() }
        assertEquals(app.getString(R.string.tts_needs_internet), notice)
        // Each language's first voice and then another one were asked.
        assertEquals(4, server.requestCount)
    }
}
