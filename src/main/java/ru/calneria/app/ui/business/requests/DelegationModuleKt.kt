package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Generic arguments of the Function casts below are not checked at run time, so each declared type
 * must match how its slot is invoked.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DelegationModuleKt` {
    /**
     * Each slot is built once, when the object is first loaded. Every composition then reuses that
     * same instance instead of allocating a new lambda.
     */
    @JvmField
    var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1703708641, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
        // Unit is returned explicitly so the block's result matches the declared Function return
        // type.
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a RowScope slot, like the back icon above, so it is typed as Function3 and not
     * Function2.
     */
    @JvmField
    var lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-696924769, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.Default.Refresh, "Обновить")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(249258874, false) { composer: Composer, _: Int ->
        Text("Назначение на проект")
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1196425817, false) { composer: Composer, _: Int ->
        Icon(Icons.Default.Warning, "")
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Send appears in three slots and Cancel in three. Each has its own key and instance, so
     * editing one label or icon leaves the others unchanged.
     */
    @JvmField
    var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(337169798, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-203259708, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Text("Отмена")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(161457247, false) { composer: Composer, _: Int ->
        Icon(Icons.Default.Person, "")
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-915816082, false) { composer: Composer, _: Int ->
        Text("Проект")
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(1462206423, false) { composer: Composer, _: Int ->
        Icon(Icons.Default.ChevronRight, "")
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-1538342026, false) { composer: Composer, _: Int ->
        Text("Когда обязательно?")
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(32365769, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-232281721, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Text("Отмена")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-2019267358, false) { composer: Composer, _: Int ->
        Icon(Icons.Default.PersonAdd, "")
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * Unlike the slots above, this one checks its flags first. When the value masked with 0xb
     * equals 2 and the composer is skipping, the previous output is kept.
     */
    @JvmField
    var lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-165526863, false) { composer: Composer, i: Int ->
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text("Поиск сотрудника")
        }
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(344444506, false) { composer: Composer, i: Int ->
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // This is only hint text; nothing here parses or checks the comma-separated ids it
            // asks for.
            Text("Или введите user_id (через запятую)")
        }
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(945325822, false) { composer: Composer, i: Int ->
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The two role labels use the same skip check, so a change to one must be made in the
            // same shape as the other.
            Text("Исполнитель")
        }
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(1153938279, false) { composer: Composer, i: Int ->
        if ((i and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text("Ведущий")
        }
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(197984835, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-847149951, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Text("Отмена")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1875186039, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1805538165, false) { rowScope: RowScope, composer: Composer, _: Int ->
        Icon(Icons.Default.AttachFile, "Прикрепить файл")
        Unit
    } as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(-891456496, false) { composer: Composer, _: Int ->
        Text("Сообщение")
        Unit
    } as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(1808476577, false) { composer: Composer, _: Int ->
        Icon(Icons.AutoMirrored.Filled.Send, "")
        Unit
    } as Function2<Composer, Int, Unit>

    internal fun getLambda_1() = lambda_1

    internal fun getLambda_2() = lambda_2

    internal fun getLambda_3() = lambda_3

    internal fun getLambda_4() = lambda_4

    internal fun getLambda_5() = lambda_5

    internal fun getLambda_6() = lambda_6

    internal fun getLambda_7() = lambda_7

    internal fun getLambda_8() = lambda_8

    internal fun getLambda_9() = lambda_9

    internal fun getLambda_10() = lambda_10

    internal fun getLambda_11() = lambda_11

    internal fun getLambda_12() = lambda_12

    internal fun getLambda_13() = lambda_13

    internal fun getLambda_14() = lambda_14

    internal fun getLambda_15() = lambda_15

    internal fun getLambda_16() = lambda_16

    internal fun getLambda_17() = lambda_17

    internal fun getLambda_18() = lambda_18

    internal fun getLambda_19() = lambda_19

    internal fun getLambda_20() = lambda_20

    internal fun getLambda_21() = lambda_21

    internal fun getLambda_22() = lambda_22

    internal fun getLambda_23() = lambda_23
}
