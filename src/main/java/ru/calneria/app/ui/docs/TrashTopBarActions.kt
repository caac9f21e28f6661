/*
 * Reads the manage permission and the organization id on each composition and, when both allow it,
 * shows one button whose click only sets the shared purge-all dialog flag to true.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Top bar action that opens the "purge all" dialog; only for managers of an organization.
internal class TrashTopBarActions(
    private val orgId: String?,
    private val canManage: State<Boolean>,
    private val purgeAllDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading canManage.value here recomposes the button in or out when the permission
        // changes.
        if (canManage.value && orgId != null) {
            TextButton(onClick = { purgeAllDialog.value = true }) {
                Text("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
