/*
 * Collects debug lines in a capped in-memory list exposed as a StateFlow, echoes each line to
 * Logcat, and appends it to a private file when logging is enabled. init binds the context, loads
 * the saved enabled flag and trims an oversized file. Until init runs there is no file, and
 * setEnabled cannot persist its value. add is the one path that records lines, and init and clear
 * use it too.
 */
package ru.calneria.app.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object DebugLog {
    private const val TAG = "DebugLog"
    private const val PREFS_NAME = "debug_log_prefs"
    private const val KEY_ENABLED = "logging_enabled"
    private const val MAX_MEMORY_LINES = 2000
    private const val FILE_NAME = "calneria_debug.log"

    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private var enabled: Boolean = false
    private var appContext: Context? = null
    private var logFile: File? = null

    fun getEnabled(): Boolean = enabled

    fun init(context: Context) {
        appContext = context.applicationContext
        logFile = File(context.filesDir, FILE_NAME)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        enabled = prefs.getBoolean(KEY_ENABLED, false)

        // Если файл слишком большой (>1МБ), обрезаем до последних 500 строк
        logFile?.let { f ->
            if (f.exists() && f.length() > 1_000_000) {
                // Any read or write exception here is swallowed, so init still finishes.
                try {
                    val all = f.readLines()
                    f.writeText(all.takeLast(500).joinToString("\n") + "\n")
                } catch (_: Exception) {}
            }
        }
        add("SYS", "DebugLog init, enabled=$enabled, file=${logFile?.absolutePath}")
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        appContext?.let {
            it.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, value).apply()
        }
    }

    fun add(source: String, message: String) {
        val ts = dateFormat.format(Date())
        val line = "$ts [$source] $message"
        Log.d("DBG-$source", message)

        // update may rerun its lambda if another thread changed the list, so each run builds a
        // fresh copy. Past 2000 lines the oldest are dropped, e.g. the 2001st add removes the
        // first line.
        _lines.update { old ->
            val current = old.toMutableList()
            current.add(line)
            while (current.size > MAX_MEMORY_LINES) {
                current.removeAt(0)
            }
            current
        }

        // Пишем в файл только если включено
        if (enabled) {
            // Logcat and the memory list get every line; only this append-mode file write depends
            // on enabled.
            try {
                logFile?.let { f ->
                    FileWriter(f, true).use { it.appendLine(line) }
                }
            } catch (_: Exception) {}
        }
    }

    fun getFullText(): String {
        // Numbers count from 1 within the current buffer, so once trimming starts, 1 is the oldest
        // line still kept, not the first ever logged.
        return _lines.value.mapIndexed { idx, line ->
            "${idx + 1}: $line"
        }.joinToString("\n")
    }

    fun getFileText(): String {
        return try {
            // "(no file)" appears only before init; a file not yet created throws and yields the
            // error text instead.
            logFile?.readText() ?: "(no file)"
        } catch (e: Exception) {
            "ERROR reading file: ${e.message}"
        }
    }

    fun clear() {
        _lines.value = emptyList()
        try {
            logFile?.writeText("")
        } catch (_: Exception) {}
        // This line reaches the file only when logging is enabled.
        add("SYS", "Log cleared")
    }
}
