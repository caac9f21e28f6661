package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer

object RequestsModuleKt12 : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // Skipping is safe here because the icon and its description are constants.
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The description keeps the back button announced even though it has no visible text.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Назад"
            )
        }
    }
}
