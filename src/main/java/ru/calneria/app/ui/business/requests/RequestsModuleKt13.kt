/*
 * Draws the AttachFile icon with the description "Прикрепить файл"; the object is invoked like a
 * composable function.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object RequestsModuleKt13 {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.AttachFile, "Прикрепить файл")
    }
}
