package com.nordaria.reader.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.nordaria.reader.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/**
 * Speaks text through Edge voices and falls back to the phone's English voice
 * when there is no Edge voice for the setting or Edge gives no playable audio.
 *
 * Speaking anything new stops whatever was playing.
 */
class Speaker(
    private val context: Context,
    private val client: OkHttpClient,
) {
    data class Speech(
        val key: String? = null,
        val phase: Phase = Phase.IDLE,
        val canPause: Boolean = true,
    )

    enum class Phase { IDLE, LOADING, PLAYING, PAUSED }

    /**
     * With SupervisorJob, one failed utterance does not cancel the scope for later ones.
     * Main.immediate keeps state and MediaPlayer work on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(Speech())
    val state: StateFlow<Speech> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var job: Job? = null

    /** The device engine is only built when it is actually needed. */
    private var engine: TextToSpeech? = null
    private var engineReady = false

    /**
     * Speaks [text]. [key] names this utterance so its button can show playing
     * state; speaking anything else stops it. [language] overrides detection.
     */
    fun speak(
        text: String,
        key: String,
        profile: TtsSettings.Profile,
        language: EdgeSpeech.Language? = null,
        onNotice: (String) -> Unit = {},
    ) {
        // Whitespace-only text returns here and leaves the current utterance and state untouched.
        val clean = text.trim()
        if (clean.isEmpty()) return
        val lang = language ?: TtsSettings.languageOf(clean)

        // Only one utterance plays at a time.
        stop()

        val rate = TtsSettings.rate(context, profile)
        // When the stored id maps to no Edge voice, the device path runs straight away with no
        // LOADING phase.
        val voice = EdgeSpeech.voice(TtsSettings.voiceId(context, lang, profile))

        if (voice == null) {
            speakWithDevice(clean, key, lang, rate, onNotice)
            return
        }
        _state.value = Speech(key, Phase.LOADING)
        job = scope.launch {
            // Edge wants a signed percent around normal speed. A rate of 1.5 gives 50 and 0.5
            // gives -50.
            val percent = ((rate - 1f) * 100).toInt()
            // A voice that gives no audio is retried once with another voice of
            // the same language before falling back to the device.
            var audio = EdgeSpeech.synthesize(client, clean, voice, percent)
            if (audio == null) {
                // Only the first other voice of that language is tried. If the language has no
                // second voice, the device fallback follows.
                val otherVoice = EdgeSpeech.voices(voice.language).firstOrNull { it.id != voice.id }
                if (otherVoice != null) {
                    Log.i("Speaker", "${voice.id} gave nothing, trying ${otherVoice.id}")
                    audio = EdgeSpeech.synthesize(client, clean, otherVoice, percent)
                }
            }
            // A failed play() returns false instead of throwing, so bad audio also ends up on the
            // device voice.
            if (audio == null || !play(audio)) {
                speakWithDevice(clean, key, lang, rate, onNotice)
            } else {
                _state.value = Speech(key, Phase.PLAYING)
            }
        }
    }

    /** Pauses or resumes the current utterance. */
    fun toggle() {
        val current = _state.value
        val p = player
        when {
            // The player check matters because the device voice is also PLAYING but has no player.
            // That case falls through to stop().
            current.phase == Phase.PLAYING && p != null -> {
                runCatching { p.pause() }
                _state.value = current.copy(phase = Phase.PAUSED)
            }
            current.phase == Phase.PAUSED && p != null -> {
                runCatching { p.start() }
                _state.value = current.copy(phase = Phase.PLAYING)
            }
            // Loading, or the phone's own voice: there is nothing to pause,
            // so stop instead.
            current.phase != Phase.IDLE -> stop()
        }
    }

    /**
     * True while loading and paused as well as playing.
     */
    fun isActive(key: String) = _state.value.key == key && _state.value.phase != Phase.IDLE

    fun stop() {
        // Cancelling first keeps a running synthesis from setting PLAYING after the reset below.
        job?.cancel()
        job = null
        _state.value = Speech()
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
        // The state is already reset above; the device engine is stopped
        // without waiting for a callback from it.
        engine?.stop()
    }

    fun release() {
        stop()
        // A later device utterance builds a fresh engine through withEngine.
        engine?.shutdown()
        engine = null
        engineReady = false
    }

    // -- playback -------------------------------------------------------------

    private fun play(mp3: ByteArray): Boolean {
        // Held outside runCatching so a player that failed to prepare or start is released.
        var created: MediaPlayer? = null
        return runCatching {
            // The audio is held in memory, so MediaPlayer reads it straight
            // from the byte array.
            val mp = MediaPlayer().also { created = it }
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(
                object : MediaDataSource() {
                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                        // Returning -1 tells MediaPlayer the end is reached. With 1000 bytes, a
                        // read at 900 for 4096 copies 100 bytes, and a read at 1000 returns -1.
                        if (position >= mp3.size) return -1
                        val n = minOf(size.toLong(), mp3.size - position).toInt()
                        System.arraycopy(mp3, position.toInt(), buffer, offset, n)
                        return n
                    }
                    override fun getSize(): Long = mp3.size.toLong()
                    override fun close() = Unit
                },
            )
            mp.setOnCompletionListener {
                it.release()
                // A player that finishes after another one replaced it must not clear the newer
                // utterance's state.
                if (player === it) {
                    player = null
                    _state.value = Speech()
                }
            }
            mp.prepare()
            mp.start()
            // Set only after start() succeeds, so a failed attempt leaves player null.
            player = mp
            true
        }.onFailure {
            created?.release()
            Log.w("Speaker", "could not play Edge audio: ${it.message}")
        }
            .getOrDefault(false)
    }

    // -- offline fallback -----------------------------------------------------

    /**
     * The phone's own English voice. Other languages are not spoken here;
     * [onNotice] gets a message instead.
     */
    private fun speakWithDevice(
        text: String,
        key: String,
        language: EdgeSpeech.Language,
        rate: Float,
        onNotice: (String) -> Unit,
    ) {
        if (language != EdgeSpeech.Language.ENGLISH) {
            // Only English is spoken by the device; tell the user a
            // connection is needed.
            _state.value = Speech()
            onNotice(context.getString(R.string.tts_needs_internet))
            return
        }
        withEngine { tts ->
            tts.setSpeechRate(rate)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                    _state.value = Speech()
                }
                @Deprecated("Required by the base class")
                override fun onError(utteranceId: String?) {
                    _state.value = Speech()
                }
            })
            // The phone's voice cannot be paused, so the button must not offer to.
            _state.value = Speech(key, Phase.PLAYING, canPause = false)
            // QUEUE_FLUSH drops anything the engine still had queued. The text is cut to its first
            // 1000 characters.
            @Suppress("DEPRECATION")
            tts.speak(text.take(1_000), TextToSpeech.QUEUE_FLUSH, null, "sarphat")
        }
    }

    private fun withEngine(body: (TextToSpeech) -> Unit) {
        // While the engine is still starting, or after it failed to start, body is skipped. Only
        // the call that created the engine runs once it is ready.
        engine?.let {
            if (engineReady) body(it)
            return
        }
        engine = TextToSpeech(context) { status ->
            engineReady = status == TextToSpeech.SUCCESS
            // engine is null here if release() ran before initialization finished.
            val tts = engine ?: return@TextToSpeech
            if (!engineReady) {
                Log.w("Speaker", "no device speech engine")
                return@TextToSpeech
            }
            tts.setLanguage(Locale.US)
            body(tts)
        }
    }
}
