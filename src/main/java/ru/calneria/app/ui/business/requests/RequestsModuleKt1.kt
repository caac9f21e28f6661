package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

/**
 * This is a stateless singleton, so the title slot is one shared instance across recompositions.
 */
object RequestsModuleKt1 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // The text has no inputs, so when skipping is allowed, the previous output is always still
        // correct.
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text("Заявки")
        }
    }
}
