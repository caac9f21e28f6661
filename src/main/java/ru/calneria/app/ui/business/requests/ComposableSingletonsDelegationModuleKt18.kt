/*
 * Holds one shared composable with a Russian prompt: the request was already with the chosen
 * recipient, so return it anyway?
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDelegationModuleKt18 {
  public val content: @Composable () -> Unit = {
    Text(text =
        "Эта заявка уже была у выбранного получателя ранее. Точно вернуть ему?")
  }
}
