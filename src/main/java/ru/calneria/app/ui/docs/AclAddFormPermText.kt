/*
 * Shows the add form's chosen permission, reading perm state on each recomposition so that a pick
 * in the permission menu is reflected here.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AclAddFormPermText(
    private val perm: MutableState<String>,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(permLabel(perm.value))
    }
}
