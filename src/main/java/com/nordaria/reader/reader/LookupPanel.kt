package com.nordaria.reader.reader

import com.nordaria.reader.data.DictionaryRepository

/** A lookup panel: translation, online definitions, and local dictionary entries. */
data class LookupPanel(
    val selectedText: String,
    val entries: List<DictionaryRepository.Entry>,
    val isPhrase: Boolean,
    val showAtTop: Boolean,
    val translation: TranslationState = TranslationState.Hidden,
    val online: OnlineLookup = OnlineLookup.Idle
)
