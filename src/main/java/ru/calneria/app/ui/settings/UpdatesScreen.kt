/*
 * Lets the user compare the installed app version with the one the server reports, download a
 * newer APK and hand it to the system installer. State lives in remembered holders. A check sets
 * checking and passes it and resultDialog to checkUpdates. Choosing to download passes the
 * progress, flag and error holders to downloadAndInstall. checkForUpdates turns the server's
 * answer into an UpdateCheckResult, downloadApkToCache pulls the APK into the cache directory in
 * fixed-size chunks, and launchInstall streams that file into a PackageInstaller session and
 * commits it.
 */
package ru.calneria.app.ui.settings

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.transport.TransportManager

/** Проверка обновлений: версия на сервере, скачивание APK и запуск установки. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdatesScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once while the screen stays in composition; a missing versionName or a failed lookup
    // becomes "?", and that string is what the check receives.
    val currentVersion = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    // Set to true here before the coroutine starts, so the button is disabled at once; the state
    // object itself is handed to checkUpdates.
    val checking = remember { mutableStateOf(false) }
    val resultDialog = remember { mutableStateOf<UpdateCheckResult?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val downloadError = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Обновления") }, navigationIcon = { BackIconButtonContent(onBackClick)() }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Установлена версия $currentVersion", style = MaterialTheme.typography.bodyLarge)
            // Disabled while a check or a download is running, so this screen never starts the two
            // together.
            Button(
                onClick = {
                    checking.value = true
                    scope.launch { checkUpdates(context, currentVersion, checking, resultDialog) }
                },
                enabled = !checking.value && !downloading.value,
            ) { with(CheckButtonLabel(checking)) { invoke() } }
            if (downloading.value) {
                Text("Загрузка…")
                LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
            }
            // The error stays on screen until the next download is started from the dialog, which
            // clears it.
            downloadError.value?.let { Text("Не удалось скачать: $it", color = MaterialTheme.colorScheme.error) }
        }
    }

    resultDialog.value?.let { result ->
        val dismiss = { resultDialog.value = null }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Обновления") },
            text = {
                Text(
                    when (result) {
                        is UpdateCheckResult.UpToDate -> "У вас последняя версия ${result.version}"
                        is UpdateCheckResult.UpdateAvailable -> "Доступна версия ${result.serverVersion} от ${result.serverDate}"
                        is UpdateCheckResult.Error -> "Ошибка: ${result.message}"
                    },
                )
            },
            confirmButton = {
                if (result is UpdateCheckResult.UpdateAvailable) {
                    // The dialog closes and downloading is set before the coroutine starts, so the
                    // check button is disabled and any old error is hidden right away.
                    TextButton(onClick = {
                        dismiss()
                        downloading.value = true
                        downloadError.value = null
                        scope.launch { downloadAndInstall(context, result.serverVersion, downloadProgress, downloading, downloadError) }
                    }) { Text("Скачать и установить") }
                } else {
                    TextButton(onClick = dismiss, content = closeButtonText)
                }
            },
        )
    }
}

/** Есть ли на сервере сборка новее установленной: другая версия или более поздняя сборка. */
internal suspend fun checkForUpdates(currentVersion: String, localApkTs: Long): UpdateCheckResult = try {
    val r = TransportManager.api.appLatestVersion("android")
    val version = r["version"]?.jsonPrimitive?.contentOrNull
    // A missing or non-numeric build_ts counts as 0, which never exceeds a non-negative
    // localApkTs, so then only the version string decides.
    val buildTs = r["build_ts"]?.jsonPrimitive?.longOrNull ?: 0L
    when {
        version == null -> UpdateCheckResult.Error("сервер не сообщил версию")
        // Versions are only tested for inequality, not ordered: installed 1.4 against server 1.3
        // still gives UpdateAvailable. With equal versions, build_ts 500 against localApkTs 400
        // also gives it.
        version != currentVersion || buildTs > localApkTs ->
            UpdateCheckResult.UpdateAvailable(currentVersion, version, r["build_date"]?.jsonPrimitive?.contentOrNull ?: "")
        else -> UpdateCheckResult.UpToDate(currentVersion)
    }
} catch (e: Exception) {
    // Any exception, including one from the api call, becomes an Error result instead of
    // propagating.
    UpdateCheckResult.Error(e.message ?: "нет связи с сервером")
}

internal sealed class ApkDownloadOutcome {
    class Ok(val file: File) : ApkDownloadOutcome()
    class Failed(val message: String) : ApkDownloadOutcome()
}

private const val APK_CHUNK = 256 * 1024

/** Скачивает APK версии [version] частями в кэш приложения. */
internal suspend fun downloadApkToCache(context: Context, version: String, onProgress: (Float) -> Unit): ApkDownloadOutcome = try {
    // One cache file per version; outputStream() truncates a file left by an earlier attempt.
    val file = File(context.cacheDir, "update-$version.apk")
    file.outputStream().use { out ->
        var offset = 0L
        while (true) {
            val r = TransportManager.api.appDownloadChunk(version, offset, APK_CHUNK)
            // A missing data field decodes to an empty array, which ends the loop below.
            val bytes = Base64.decode(r["data"]?.jsonPrimitive?.contentOrNull ?: "", Base64.DEFAULT)
            val total = r["total"]?.jsonPrimitive?.longOrNull ?: 0L
            out.write(bytes)
            offset += bytes.size
            // Example: with total 600000, the first chunk brings offset to 262144 and progress to
            // about 0.437. Without a positive total, progress is reported as 1.
            onProgress(if (total > 0) offset.toFloat() / total else 1f)
            // Stops on an empty chunk or once offset reaches total. Offset advances by the decoded
            // size, not by APK_CHUNK, so a shorter chunk still lands in place.
            if (bytes.isEmpty() || offset >= total) break
        }
    }
    ApkDownloadOutcome.Ok(file)
} catch (e: Exception) {
    ApkDownloadOutcome.Failed(e.message ?: "ошибка загрузки")
}

/** Передаёт APK системному установщику; подтверждение показывает система. */
internal fun launchInstall(context: Context, file: File) {
    val installer = context.packageManager.packageInstaller
    val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
    installer.openSession(sessionId).use { session ->
        session.openWrite("base.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out) }
            // fsync flushes the written bytes into the session before the stream closes and commit
            // runs.
            session.fsync(out)
        }
        // The request code is sessionId, so each session gets its own PendingIntent; if the app
        // has no launch intent, an empty Intent is used.
        val back = PendingIntent.getActivity(
            context, sessionId, context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(),
            PendingIntent.FLAG_MUTABLE,
        )
        // commit runs inside use, so the session is closed only after it returns; the system
        // reports the outcome through this intent sender.
        session.commit(back.intentSender)
    }
}
