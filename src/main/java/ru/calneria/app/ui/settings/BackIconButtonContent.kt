package ru.calneria.app.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer

internal class BackIconButtonContent(
    private val onBack: () -> Unit
) : Function2<Composer, Int, Unit> {
    /**
     * Example: changed 2 masks to 2 and may skip; changed 3 masks to 3, so IconButton is emitted
     * again.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Inputs unchanged since the last composition: skip
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            IconButton(
                onClick = onBack,

                content = `ComposableSingletons$CallSettingsScreenKt`.`lambda-2`
            )
        }
    }
}
