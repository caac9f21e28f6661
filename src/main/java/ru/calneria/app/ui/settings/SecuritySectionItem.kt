package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Settings list item for the security section; asks for the PIN dialog to be shown.
internal fun SecuritySectionItem(
    showPinDialog: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    SecuritySection(
        onChangePinClick = remember { { showPinDialog.value = true } },
    )
}
