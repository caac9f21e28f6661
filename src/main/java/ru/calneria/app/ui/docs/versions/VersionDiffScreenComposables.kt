/*
 * Holds four parameterless composable bodies as object fields, created once and shared by every
 * caller: a "Comparison" title, a back arrow icon, and "Paragraphs" and "Characters" labels.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object VersionDiffScreenComposables {
    internal val `lambda-1` = 
        @Composable
        { Text("Сравнение") }

    /**
     * "Назад" (Back) is passed as the icon's content description for accessibility services, not
     * as visible text.
     */
    internal val `lambda-2` = 
        @Composable
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }

    internal val `lambda-3` = 
        @Composable
        { Text("Абзацы") }

    internal val `lambda-4` = 
        @Composable
        { Text("Символы") }
}
