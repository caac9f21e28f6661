/*
 * On success shows a fixed text and ignores msg; on failure shows msg, or a fixed fallback text
 * when msg is null.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.SnackbarHostState

private suspend fun showScheduleResultSnackbar(
    snackbar: SnackbarHostState,
    ok: Boolean,
    msg: String?,
) {
    val s = if (ok) "Запланировано" else msg ?: "Ошибка"

    snackbar.showSnackbar(s)
}
