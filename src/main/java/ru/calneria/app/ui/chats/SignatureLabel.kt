/*
 * Label content telling the user that a signature is optional.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SignatureLabel: @Composable () -> Unit = {
    Text("Подпись (необязательно)")
}
