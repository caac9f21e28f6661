/*
 * Holds one composable wrapper for each fixed piece of the role assignment dialog: the confirm
 * label, the cancel label and the title. Each wrapper is built once, on first access to the
 * object, so every composition reuses the same instance.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas of the role assignment dialog.
 */
public object `ComposableSingletons$AssignRoleDialogKt` {
  /**
   * Typed as Function3 because the label runs with a RowScope receiver, while the title in
   * lambda_3 has no receiver and is a Function2.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(589550565, false, AssignRoleConfirmLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(878369955, false, AssignRoleCancelLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(2017965566, false, AssignRoleDialogTitle)
          as Function2<Composer, Int, Unit>
}
