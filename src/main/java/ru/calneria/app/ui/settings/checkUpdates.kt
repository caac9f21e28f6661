/*
 * Runs one update check. It reads when the app was last installed or updated, calls
 * checkForUpdates off the main thread, then clears the checking flag and hands the result to the
 * dialog state.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────
//  Проверка обновлений
// ─────────────────────────────────────────────

internal suspend fun checkUpdates(
    context: Context,
    currentVersion: String,
    checking: MutableState<Boolean>,
    resultDialog: MutableState<UpdateCheckResult?>,
) {
    val localApkTs = try {
        // lastUpdateTime is in milliseconds and is divided to get whole seconds, so 1700000000123
        // becomes 1700000000; any exception yields 0.
        context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime / 1000
    } catch (_: Exception) { 0L }
    val result = withContext(Dispatchers.IO) {
        checkForUpdates(currentVersion, localApkTs)
    }
    checking.value = false
    resultDialog.value = result
}
