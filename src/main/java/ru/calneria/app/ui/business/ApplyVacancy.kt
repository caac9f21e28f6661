/*
 * Submits an application for the vacancy chosen in the dialog state and reports either success or
 * the exception message in a short toast.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.calneria.app.transport.TransportManager

internal suspend fun applyVacancy(
    context: Context,
    showApplyDialog: MutableState<String?>,
    coverLetter: MutableState<String>,
) {
    try {
        // The vacancy id must be non-null at this point, and a blank cover letter is sent as null.
        TransportManager.api.applyVacancy(
            vacancyId = showApplyDialog.value!!,
            resumeId = null,
            coverLetter = coverLetter.value.ifBlank { null },
        )
        Toast.makeText(context, "Отклик отправлен", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
