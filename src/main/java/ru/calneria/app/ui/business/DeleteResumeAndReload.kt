/*
 * Deletes a resume through the API and shows a confirmation toast, then reloads the list; any
 * exception on the way shows an error toast instead.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal suspend fun deleteResumeAndReload(
    id: String,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    resumes: MutableState<List<ResumeItem>>,
) {
    try {
        TransportManager.api.deleteResume(id)
        Toast.makeText(context, "Резюме удалено", Toast.LENGTH_SHORT).show()
        // Runs only after deleteResume returns without throwing, so a failed delete leaves the
        // resumes state untouched.
        loadResumes(scope, isLoading, resumes)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
