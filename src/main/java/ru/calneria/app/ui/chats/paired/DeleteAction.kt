/*
 * A no-argument action that, when run, only stores its item in the shared confirm-delete state.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.PairedDto

internal class DeleteAction(
    private val p: PairedDto,
    private val confirmDeleteState: MutableState<PairedDto?>,
) : () -> Unit {
    override fun invoke() {
        confirmDeleteState.value = p
    }
}
