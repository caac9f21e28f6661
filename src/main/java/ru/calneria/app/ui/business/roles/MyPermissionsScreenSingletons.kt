/*
 * Keeps the title and back-icon composables of the own-permissions screen as wrappers built once,
 * on first access to the object, so each composition reuses the same instances.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas of the own-permissions screen.
 */
public object `ComposableSingletons$MyPermissionsScreenKt` {
  /**
   * Neither piece takes a receiver, so both fields are Function2 of Composer and Int.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1428834614, false, MyPermissionsTitle)
          as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1971767669, false, MyPermissionsBackIcon)
          as Function2<Composer, Int, Unit>
}
