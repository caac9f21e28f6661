/*
 * Wraps ten receiver-less role editor composables, each with its own distinct integer key. The
 * object builds every wrapper once, on first access, so each composition reuses the same
 * instances. The fields are typed as Function2 of Composer and Int, so callers can invoke them as
 * plain functions.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambdas of the role editor screen.
 */
public object ComposableSingletonsRoleEditorScreenKt {
  /**
   * The field numbers do not follow the lambda names: lambda_1 wraps Lambda1, lambda_2 through
   * lambda_9 wrap Lambda3 through Lambda10, and lambda_10 wraps Lambda2.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(83442305, false, RoleEditorScreenLambda1)
          as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1072365629, false, RoleEditorScreenLambda3)
          as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1974693562, false, RoleEditorScreenLambda4)
          as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1460247975, false, RoleEditorScreenLambda5)
          as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1391024482, false, RoleEditorScreenLambda6)
          as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1252897293, false, RoleEditorScreenLambda7)
          as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(545661356, false, RoleEditorScreenLambda8)
          as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(106930185, false, RoleEditorScreenLambda9)
          as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1674385664, false, RoleEditorScreenLambda10)
          as Function2<Composer, Int, Unit>

  /**
   * This wraps RoleEditorScreenLambda2 ("Только своё"), not a Lambda10. Pick the field by the
   * wrapped value, not by its number, when changing a caller.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1068927103, false, RoleEditorScreenLambda2)
          as Function2<Composer, Int, Unit>
}
