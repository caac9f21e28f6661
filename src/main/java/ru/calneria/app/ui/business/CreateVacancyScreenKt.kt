/*
 * Holds fixed composable lambdas for a vacancy-creation form: a screen title, a back-arrow icon
 * and text labels for its fields, among them department, employment type, requirements and salary
 * range. Each is created once and reused as the same instance.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CreateVacancyScreenKt {
    val lambda1: @Composable () -> Unit = {
        Text(text = "Новая вакансия")
    }

    /**
     * The content description names the arrow for screen readers, since it has no visible text.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    val lambda3: @Composable () -> Unit = {
        Text(text = "Название *")
    }

    val lambda4: @Composable () -> Unit = {
        Text(text = "Описание")
    }

    val lambda5: @Composable () -> Unit = {
        Text(text = "Отдел")
    }

    val lambda6: @Composable () -> Unit = {
        Text(text = "Тип занятости")
    }

    val lambda7: @Composable () -> Unit = {
        Text(text = "Требования")
    }

    val lambda8: @Composable () -> Unit = {
        Text(text = "Зарплата (диапазон)")
    }
}
