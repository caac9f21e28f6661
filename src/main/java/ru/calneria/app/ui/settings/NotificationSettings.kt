/*
 * Holds the user's notification preferences as an immutable snapshot, stored in one private
 * SharedPreferences file. load builds a snapshot from the stored values, and each setter writes
 * one key. A snapshot taken before a setter call keeps its old values until load is called again.
 */
package ru.calneria.app.ui.settings

import android.content.Context

data class NotificationSettings(
    val disableAll: Boolean,
    val disableChats: Boolean,
    val notificationSoundUri: String?,
    val ringtoneUri: String?
) {
    /**
     * Returns false when either flag is set. chatType does not affect the result, so with both
     * flags false every type is shown.
     */
    fun shouldShow(chatType: String): Boolean {
        if (disableAll) return false
        if (disableChats) return false
        return true
    }

    companion object {
        const val PREFS_NAME = "calneria_notification_settings"
        const val KEY_DISABLE_ALL = "disable_all"
        const val KEY_DISABLE_CHATS = "disable_chats"
        const val KEY_NOTIFICATION_SOUND = "notification_sound_uri"
        const val KEY_RINGTONE = "ringtone_uri"

        fun load(context: Context): NotificationSettings {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Neither flag is set until the user turns it on, so a fresh install shows notifications.
            return NotificationSettings(
                disableAll = prefs.getBoolean(KEY_DISABLE_ALL, false),
                disableChats = prefs.getBoolean(KEY_DISABLE_CHATS, false),
                notificationSoundUri = prefs.getString(KEY_NOTIFICATION_SOUND, null),
                ringtoneUri = prefs.getString(KEY_RINGTONE, null)
            )
        }

        /**
         * A null uri removes the key instead of storing null, so the next load gets its null
         * default.
         */
        fun setNotificationSoundUri(context: Context, uri: String?) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                if (uri == null) remove(KEY_NOTIFICATION_SOUND) else putString(KEY_NOTIFICATION_SOUND, uri)
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so an immediate load already sees the new value.
                apply()
            }
        }

        /**
         * Same removal rule as setNotificationSoundUri, for the ringtone key.
         */
        fun setRingtoneUri(context: Context, uri: String?) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                if (uri == null) remove(KEY_RINGTONE) else putString(KEY_RINGTONE, uri)
                apply()
            }
        }

        fun setDisableAll(context: Context, value: Boolean) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DISABLE_ALL, value).apply()
        }

        fun setDisableChats(context: Context, value: Boolean) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DISABLE_CHATS, value).apply()
        }
    }
}
