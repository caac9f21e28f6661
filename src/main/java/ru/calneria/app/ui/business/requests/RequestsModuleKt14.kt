package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

/**
 * This is a single shared instance. The text never changes, so skipping cannot hide an update.
 */
object RequestsModuleKt14 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text("Сообщение")
        }
    }
}
