package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

object RequestsModuleKt15 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // Skipping is safe here because the icon and its description take no inputs.
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The send action shows no text, so this description is what accessibility services
            // announce.
            Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        }
    }
}
