package ru.calneria.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Экраны системных настроек для работы в фоне: исключение из оптимизации батареи
 * и автозапуск на прошивках, где он выключен по умолчанию. Ничего не бросает.
 */
object OemAutoStart {

    /** Экраны автозапуска по производителю ([Build.MANUFACTURER] в нижнем регистре). */
    private val autoStartScreens = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "honor" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "realme" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    fun needsPrompt(): Boolean = Build.MANUFACTURER.lowercase() in autoStartScreens

    /** Системный запрос исключения; если его нет — список исключений, затем карточка приложения. */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val ok = start(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))) ||
            start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        if (!ok) openAppDetails(context)
    }

    fun openAppDetails(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }

    /** Экран автозапуска прошивки; если его нет — карточка приложения. */
    fun openAutoStartSettings(context: Context) {
        val screen = autoStartScreens[Build.MANUFACTURER.lowercase()]
        if (screen == null || !start(context, Intent().setComponent(screen))) openAppDetails(context)
    }

    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }
}
