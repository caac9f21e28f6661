package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ModerationScreenLambda1(): Unit {
    Text("Отклонить")
}

@Composable
internal fun RowScope.ModerationScreenLambda2(): Unit {
    Text("Одобрить")
}

@Composable
internal fun ModerationScreenLambda3(): Unit {
    Text("Причина (необязательно)")
}

@Composable
internal fun ModerationScreenLambda4(): Unit {
    Text("Модерация организаций")
}

@Composable
internal fun ModerationScreenLambda5(): Unit {
    // "Назад" is the contentDescription that accessibility services announce, because the arrow
    // has no visible text.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}

@Composable
internal fun ModerationScreenLambda6(): Unit {
    // labelSmall is the smallest label style in the Material 3 type scale.
    Text("Скрыта", style = MaterialTheme.typography.labelSmall)
}

// Content of an OutlinedButton
@Composable
internal fun RowScope.ModerationScreenLambda7(): Unit {
    Text("Показать")
}

// Content of an OutlinedButton
@Composable
internal fun RowScope.ModerationScreenLambda8(): Unit {
    Text("Скрыть")
}
