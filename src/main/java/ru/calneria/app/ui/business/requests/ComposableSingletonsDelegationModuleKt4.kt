/*
 * Holds one shared RowScope composable lambda that shows the Russian label "Отмена" (Cancel) as
 * one Text.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDelegationModuleKt4 {
  public val content: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }
}
