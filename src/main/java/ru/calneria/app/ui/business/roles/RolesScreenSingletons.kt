/*
 * Holds nine wrappers for the roles screen, each built once on first access to the object and then
 * shared across compositions. They cover the title, the back, own-permissions and create icons,
 * the deletion dialog's labels and title, the system-role badge and the delete icon.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas of the roles screen.
 */
public object `ComposableSingletons$RolesScreenKt` {
  /**
   * Fields lambda_1 through lambda_4 take no receiver and are typed as Function2.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-378043927, false, RolesTitle)
          as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(527308040, false, RolesBackIcon)
          as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-795223529, false, MyPermissionsIcon)
          as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-519633088, false, CreateRoleIcon)
          as Function2<Composer, Int, Unit>

  /**
   * The deletion dialog's button labels run in a RowScope, so only lambda_5 and lambda_6 are typed
   * as Function3 with a RowScope first parameter.
   */
  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1799656342, false, DeleteRoleConfirmLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-275893720, false, DeleteRoleCancelLabel)
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1238213635, false, DeleteRoleDialogTitle)
          as Function2<Composer, Int, Unit>

  /**
   * The badge and the delete icon (lambda_9) are receiver-less again, typed as Function2 like the
   * title and the icons.
   */
  internal val lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1992595593, false, SystemRoleBadge)
          as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2120278257, false, OrgRoleDeleteIcon)
          as Function2<Composer, Int, Unit>
}
