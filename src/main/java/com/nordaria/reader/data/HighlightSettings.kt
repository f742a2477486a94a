package com.nordaria.reader.data

import android.content.Context

/** Highlight choices kept across books: the last colour used and underline instead of tint. */
object HighlightSettings {
    /**
     * Any code opening this file name shares these keys.
     */
    private const val PREFS = "reader_prefs"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An unset or unrecognised stored key falls back to yellow.
     */
    fun lastColor(context: Context): HighlightColor =
        HighlightColor.of(prefs(context).getString("highlightColor", null))

    fun setLastColor(context: Context, color: HighlightColor) {
        // apply() writes to disk in the background. Later reads in this process see the new value
        // at once.
        prefs(context).edit().putString("highlightColor", color.key).apply()
    }

    /**
     * Reads false until something stores true.
     */
    fun underline(context: Context): Boolean = prefs(context).getBoolean("highlightUnderline", false)
}
