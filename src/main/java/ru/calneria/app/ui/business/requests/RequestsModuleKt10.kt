package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

object RequestsModuleKt10 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The button shows only an icon, so "Действия" is the sole accessible label for the
            // actions menu.
            Icon(Icons.Default.MoreVert, "Действия")
        }
    }
}
