package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun OrgSettingsScreenLambda2(): Unit {
    // No style is passed, so the text takes LocalTextStyle from the enclosing slot.
    Text("Город")
}
