/*
 * Builds the grantee kind dropdown items. Each item writes its kind into the shared kind state and
 * closes the menu by clearing kindExp.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Grantee kind picker; the department option is offered only inside an organisation.
 */
class AclAddFormOrgMenu(
    private val hasOrg: Boolean,
    private val kind: MutableState<String>,
    private val kindExp: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        DropdownMenuItem(
            text = { Text(kindLabel("user")) },
            onClick = {
                kind.value = "user"
                kindExp.value = false
            },
        )
        // Without an organisation only the user item appears, so this menu can set department only
        // when hasOrg is true.
        if (hasOrg) {
            DropdownMenuItem(
                text = { Text(kindLabel("department")) },
                onClick = {
                    kind.value = "department"
                    kindExp.value = false
                },
            )
        }
    }
}
