package com.nordaria.reader.tts

import android.content.Context

/**
 * The audio preferences, kept in the reader's shared preferences file.
 */
object TtsSettings {

    /**
     * Shared with the reader's other preferences, so every key here carries the "tts." prefix.
     */
    private const val PREFS = "reader_prefs"
    private const val SPEAK_ON_LOOKUP = "tts.speakOnLookup"

    /**
     * Words and sentences each keep their own voice and rate.
     */
    enum class Profile { WORD, SENTENCE }

    /**
     * key(WORD, "rate") gives "tts.word.rate", and key(SENTENCE, "burmeseVoice") gives
     * "tts.sentence.burmeseVoice".
     */
    private fun key(profile: Profile, name: String) =
        "tts.${profile.name.lowercase()}.$name"

    private fun prefs(context: Context)
            = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Off unless the user has turned it on.
     */
    fun speakOnLookup(context: Context): Boolean =
        prefs(context).getBoolean(SPEAK_ON_LOOKUP, false)

    fun setSpeakOnLookup(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(SPEAK_ON_LOOKUP, enabled).apply()
    }

    /** Edge takes it as a signed percentage, the device as a float. */
    fun rate(context: Context, profile: Profile): Float =
        prefs(context).getFloat(key(profile, "rate"), 1.0f)

    fun setRate(context: Context, rate: Float, profile: Profile) {
        prefs(context).edit().putFloat(key(profile, "rate"), rate).apply()
    }

    /**
     * The voice id picked for [language] and [profile], or the default one.
     */
    fun voiceId(context: Context, language: EdgeSpeech.Language, profile: Profile): String =
        prefs(context).getString(key(profile, voiceKey(language)), null)
            ?: defaultVoice(language, profile)

    /**
     * These names are part of the stored keys, so renaming one loses the voice already saved for
     * it.
     */
    private fun voiceKey(language: EdgeSpeech.Language): String = when (language) {
        EdgeSpeech.Language.ENGLISH -> "englishVoice"
        EdgeSpeech.Language.BURMESE -> "burmeseVoice"
        EdgeSpeech.Language.THAI -> "thaiVoice"
    }

    fun setVoiceId(context: Context, id: String, language: EdgeSpeech.Language, profile: Profile) {
        prefs(context).edit().putString(key(profile, voiceKey(language)), id).apply()
    }

    /**
     * Used only when nothing is stored for that language and profile.
     */
    private fun defaultVoice(language: EdgeSpeech.Language, profile: Profile): String = when (language) {
        EdgeSpeech.Language.BURMESE -> "mya_thiha"
        EdgeSpeech.Language.THAI -> "th_niwat"
        // English words default to the device voice, sentences to an Edge voice.
        EdgeSpeech.Language.ENGLISH -> if (profile == Profile.WORD) DEVICE_VOICE else "en_andrew"
    }

    /** The phone's own English voice. */
    const val DEVICE_VOICE = "device"

    /**
     * The language of the first Burmese or Thai character in [text], or
     * English if there is none.
     */
    fun languageOf(text: String): EdgeSpeech.Language {
        // Empty text has no code points and comes out as English.
        val codePoints = text.codePoints().toArray()
        codePoints.forEach {
            when {
                // The first matching character decides, so text mixing Thai and Burmese takes
                // whichever script appears first.
                it in 0x1000..0x109F || it in 0xA9E0..0xA9FF || it in 0xAA60..0xAA7F ->
                    return EdgeSpeech.Language.BURMESE
                it in 0x0E00..0x0E7F -> return EdgeSpeech.Language.THAI
            }
        }
        return EdgeSpeech.Language.ENGLISH
    }
}
