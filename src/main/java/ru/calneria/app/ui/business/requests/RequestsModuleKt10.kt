/*
 * Draws the MoreVert icon described as "Действия"; callers invoke the object directly, as
 * RequestsModuleKt10().
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object RequestsModuleKt10 {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.MoreVert, "Действия")
    }
}
