package ru.calneria.app.util

import android.app.ActivityManager
import android.content.Context

/** Возможности устройства для звонков. */
object DeviceCapabilities {

    private const val PREFS = "calneria_device_caps"
    private const val KEY_TIME_STRETCH_BROKEN = "time_stretch_broken"

    fun isLowRamDevice(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice ?: false

    /** Time-stretch выключен на слабых устройствах и после [markTimeStretchBroken]. */
    fun supportsTimeStretch(context: Context): Boolean =
        !isLowRamDevice(context) && !prefs(context).contains(KEY_TIME_STRETCH_BROKEN)

    /** Запоминает (навсегда для этой установки), что time-stretch здесь не работает. */
    fun markTimeStretchBroken(context: Context, reason: String) {
        prefs(context).edit().putString(KEY_TIME_STRETCH_BROKEN, reason).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
