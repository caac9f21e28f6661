package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

/**
 * This is a stateless slot holding the assign-executor label, shared across compositions.
 */
object RequestsModuleKt16 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text("Назначить исполнителя")
        }
    }
}
