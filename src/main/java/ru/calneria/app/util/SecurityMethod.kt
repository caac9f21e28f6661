/*
 * Stores the chosen lock method as one string in its own preferences file and reads back NONE when
 * nothing has been saved.
 */
package ru.calneria.app.util

import android.content.Context

object SecurityMethod {

    private const val PREFS = "calneria_security"
    private const val KEY_METHOD = "method"

    const val NONE      = "none"
    const val BIOMETRIC = "biometric"
    const val PIN       = "pin"

    fun load(context: Context): String =
        prefs(context).getString(KEY_METHOD, NONE) ?: NONE

    /**
     * Any string is stored as given, without a check against the three constants, and apply()
     * writes it asynchronously.
     */
    fun save(context: Context, method: String) {
        prefs(context).edit().putString(KEY_METHOD, method).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
