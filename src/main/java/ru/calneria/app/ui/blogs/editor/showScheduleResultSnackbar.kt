package ru.calneria.app.ui.blogs.editor

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a scheduled confirmation when ok; otherwise msg, falling back to a generic error when
 * null.
 */
internal suspend fun showScheduleResultSnackbar(snackbar: SnackbarHostState, ok: Boolean, msg: String?) {
    val text = if (ok) "Запланировано" else msg ?: "Ошибка"
    snackbar.showSnackbar(text)
}
