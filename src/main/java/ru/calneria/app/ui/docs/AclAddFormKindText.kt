/*
 * Shows the current grantee kind as text, reading the shared kind state on each recomposition so
 * that a choice in the kind menu updates this label.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label of the grantee type chip.
 */
class AclAddFormKindText(
    private val kind: MutableState<String>,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(kindLabel(kind.value))
    }
}
