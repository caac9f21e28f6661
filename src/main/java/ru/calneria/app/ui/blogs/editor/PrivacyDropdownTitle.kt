/*
 * Holds a title and renders it as Material 3 Text when invoked.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.runtime.Composable

private class PrivacyDropdownTitle(private val title: String) {
  @Composable
  operator fun invoke() {
    androidx.compose.material3.Text(title)
  }
}
