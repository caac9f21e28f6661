/*
 * Keeps three local media preferences in one private SharedPreferences file. load reads all three
 * into an immutable snapshot, and each setter writes a single key. Both go through the application
 * context. A snapshot is not updated by later setter calls, so call load again to see them.
 */
package ru.calneria.app.ui.settings

import android.content.Context

/**
 * Local media preferences, stored in shared preferences.
 */
data class MediaSettings(
    val circleAutoplay: Boolean,
    val circleLoop: Boolean,
    val voiceRoute: String,
) {
    companion object {
        const val PREFS_NAME = "calneria_media_settings"
        const val KEY_CIRCLE_AUTOPLAY = "circle_autoplay"
        const val KEY_CIRCLE_LOOP = "circle_loop"
        const val KEY_VOICE_ROUTE = "voice_route"

        fun load(context: Context): MediaSettings {
            val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // When a key is missing, autoplay defaults to off, loop to on, and the route to
            // "earpiece".
            return MediaSettings(
                circleAutoplay = sp.getBoolean(KEY_CIRCLE_AUTOPLAY, false),
                circleLoop = sp.getBoolean(KEY_CIRCLE_LOOP, true),
                voiceRoute = sp.getString(KEY_VOICE_ROUTE, "earpiece") ?: "earpiece"
            )
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a following load already sees the new value. The route string is stored without any
         * check.
         */
        fun setVoiceRoute(context: Context, route: String) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_VOICE_ROUTE, route).apply()
        }

        fun setCircleAutoplay(context: Context, value: Boolean) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CIRCLE_AUTOPLAY, value).apply()
        }

        fun setCircleLoop(context: Context, value: Boolean) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CIRCLE_LOOP, value).apply()
        }
    }
}
