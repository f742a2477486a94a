package com.nordaria.reader.translate

import android.content.Context

/** The translation target language, kept in the reader's shared preferences file. */
object TranslateSettings {

    /**
     * This file is shared with the reader's other settings, so the key must not collide with
     * theirs.
     */
    private const val PREFS = "reader_prefs"
    private const val TARGET = "translate.target"

    data class Target(val code: String, val label: String)

    /**
     * The first entry is the default when nothing is stored.
     */
    val targets = listOf(
        Target("my", "Burmese"),
        Target("th", "Thai"),
        Target("en", "English"),
    )

    /** The stored target, Burmese when none is; a code no longer listed keeps its code as label. */
    fun target(context: Context): Target {
        val code = prefs(context).getString(TARGET, null) ?: return targets.first()
        /**
         * A stored code that is not listed is still used as the target, labelled with its own
         * code.
         */
        return targets.firstOrNull { it.code == code } ?: Target(code, code)
    }

    fun setTarget(context: Context, code: String) {
        // apply writes to disk in the background, but target() sees the new code at once.
        prefs(context).edit().putString(TARGET, code).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
