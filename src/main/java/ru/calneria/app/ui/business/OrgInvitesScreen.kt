package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun OrgInvitesScreenLambda1(): Unit {
    Text("Приглашения в организации")
}

@Composable
internal fun OrgInvitesScreenLambda2(): Unit {
    // Screen readers announce "Назад" for this arrow, because the icon has no visible label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}

@Composable
internal fun OrgInvitesScreenLambda3(): Unit {
    Text("Отправленные")
}

// Content of a Button
@Composable
internal fun RowScope.OrgInvitesScreenLambda4(): Unit {
    Text("Принять")
}

// Content of an OutlinedButton
@Composable
internal fun RowScope.OrgInvitesScreenLambda5(): Unit {
    Text("Отклонить")
}
