package ru.calneria.app.ui.docs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ConfirmPhraseText {
    @Composable
    operator fun invoke() {
        // Only shows the instruction; nothing here reads or checks what is typed.
        Text("Введите ПОДТВЕРЖДАЮ")
    }
}
