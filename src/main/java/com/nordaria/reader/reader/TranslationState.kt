package com.nordaria.reader.reader

/** State of the machine translation shown in the lookup panel; each state names its text. */
sealed interface TranslationState {
    data object Hidden : TranslationState
    data class Loading(val text: String) : TranslationState
    data class Done(val text: String, val result: String) : TranslationState
    /**
     * rateLimited separates a rate limit from other failures.
     */
    data class Error(val text: String, val rateLimited: Boolean) : TranslationState
}
