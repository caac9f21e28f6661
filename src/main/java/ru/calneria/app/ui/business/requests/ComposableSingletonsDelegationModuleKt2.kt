/*
 * Holds one shared composable with no receiver that draws the word "Комментарий" (Comment).
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDelegationModuleKt2 {
  public val content: @Composable () -> Unit = {
    Text(text = "Комментарий")
  }
}
