package ru.calneria.app.ui.business

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

@Composable
fun ResumeScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, "Back")
    }
}

private suspend fun submitResume(
    context: Context, title: MutableState<String>, experience: MutableState<String>,
    skills: MutableState<String>, education: MutableState<String>,
    portfolioUrl: MutableState<String>, salaryExpectation: MutableState<String>,
    scope: CoroutineScope, isLoading: MutableState<Boolean>,
    resumes: MutableState<List<ResumeItem>>
) {
    try {
        // Optional fields that are blank or whitespace-only are sent as null. The title is always
        // passed unchanged, even when blank.
        TransportManager.api.createResume(
            title = title.value,
            experience = experience.value.ifBlank { null },
            skills = skills.value.ifBlank { null },
            education = education.value.ifBlank { null },
            portfolioUrl = portfolioUrl.value.ifBlank { null },
            salaryExpectation = salaryExpectation.value.ifBlank { null }
        )
        android.widget.Toast.makeText(context, "Резюме создано", android.widget.Toast.LENGTH_SHORT).show()
        // This runs only after createResume returns, so a failed submit keeps the typed values for
        // another try.
        clearForm(title, experience, skills, education, portfolioUrl, salaryExpectation)
        load(scope, isLoading, resumes)
    } catch (e: Exception) {
        // Any failure is shown as a short toast. A null exception message prints as "null".
        android.widget.Toast.makeText(context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
