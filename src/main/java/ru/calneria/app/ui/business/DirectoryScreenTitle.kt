/*
 * Returns a composable lambda that shows a fixed title prefix followed by orgName.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName") // lambda wrapper для заголовка
internal fun DirectoryScreenTitle(orgName: String): @Composable () -> Unit =
    { Text("Справочник · $orgName") }
