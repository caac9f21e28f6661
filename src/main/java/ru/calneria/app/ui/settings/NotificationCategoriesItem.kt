package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class NotificationCategoriesItem(
    private val context: Context
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Example: changed 0x10 masks to 16 and may skip; 0x11 masks to 17, so
     * NotificationCategoriesBlock runs again.
     */
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Inputs unchanged since the last composition: skip
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            NotificationCategoriesBlock(context)
        }
    }
}
