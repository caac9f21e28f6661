/*
 * Renders the given string as a plain Material 3 Text composable.
 */
package ru.calneria.app.ui.business.departments

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun TextInputLabel(label: String) { Text(label) }
