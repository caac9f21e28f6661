/*
 * Wraps a title string as a composable showing it as plain text.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun PrivacyDropdownTitle(title: String): @Composable () -> Unit = {
  Text(text = title)
}
