/*
 * Downloads the APK for targetVersion on the IO dispatcher and forwards progress to
 * downloadProgress. Once the download ends, downloading is cleared. On success it stores the file
 * path and version in the "update_state" preferences and starts the installer; on failure it puts
 * the message into downloadError.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────
//  Скачивание APK и запуск установщика
// ─────────────────────────────────────────────

internal suspend fun downloadAndInstall(
    context: Context,
    targetVersion: String,
    downloadProgress: MutableFloatState,
    downloading: MutableState<Boolean>,
    downloadError: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        // The progress callback runs on the IO context and writes the float state directly from
        // there.
        downloadApkToCache(context, targetVersion) { downloadProgress.floatValue = it }
    }
    // Cleared for both outcomes, before branching on the result.
    downloading.value = false
    when (result) {
        is ApkDownloadOutcome.Ok -> {
            // Запоминаем путь к скачанному APK в SharedPreferences
            context.getSharedPreferences("update_state", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_apk_path", result.file.absolutePath)
                // Запоминаем версию
                .putString("pending_version", targetVersion)
                .apply()
            // The preferences are saved with apply, which queues the disk write, before the
            // installer is launched with the same file.
            launchInstall(context, result.file)
        }
        is ApkDownloadOutcome.Failed -> downloadError.value = result.message
    }
}
