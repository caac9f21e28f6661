/*
 * A no-argument action that passes its item's pairedChatId to the callback it was built with.
 */
package ru.calneria.app.ui.chats.paired

import ru.calneria.app.data.api.PairedDto

internal class OpenVisibilityAction(
    private val onOpenPairedVisibility: (String) -> Unit,
    private val p: PairedDto,
) : () -> Unit {
    override fun invoke() {
        onOpenPairedVisibility(p.pairedChatId)
    }
}
