/*
 * Holds twenty-three composable lambdas in mutable static fields, and each one draws a single
 * Material icon or text label. Each field has a matching getter. Lambdas typed with a RowScope
 * receiver fill button content slots, and the rest take no receiver and fill plain label or icon
 * slots. Several entries repeat the same content, such as the Send icon described as "Отправить"
 * and the "Отмена" label. Every field is a var exposed as a plain JVM field, so reassigning one
 * changes what any later reader or getter receives.
 */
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
import androidx.compose.runtime.Composable

/**
 * Each declared type must match the slot it fills: a RowScope receiver for button content.
 */
object ComposableSingletonsDelegationModuleKt {
    /**
     * The back arrow comes from the auto-mirrored set, so it points the other way in right-to-left
     * layouts; lambda_20 draws the same icon.
     */
    @JvmField
    var lambda_1: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
        Unit
    }

    /**
     * This is a RowScope slot, like the back icon above.
     */
    @JvmField
    var lambda_2: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, "Обновить")
        Unit
    }

    @JvmField
    var lambda_3: @Composable () -> Unit = {
        Text("Назначение на проект")
        Unit
    }

    /**
     * The Warning icon gets an empty string as its description instead of a readable label.
     */
    @JvmField
    var lambda_4: @Composable () -> Unit = {
        Icon(Icons.Default.Warning, "")
        Unit
    }

    /**
     * Send icon as button content; lambda_11 and lambda_18 hold identical content in the same
     * RowScope form.
     */
    @JvmField
    var lambda_5: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        Unit
    }

    /**
     * Cancel label as button content; lambda_12 and lambda_19 repeat it.
     */
    @JvmField
    var lambda_6: @Composable RowScope.() -> Unit = {
        Text("Отмена")
        Unit
    }

    /**
     * Person icon with no receiver, unlike the button slots, and with an empty description.
     */
    @JvmField
    var lambda_7: @Composable () -> Unit = {
        Icon(Icons.Default.Person, "")
        Unit
    }

    @JvmField
    var lambda_8: @Composable () -> Unit = {
        Text("Проект")
        Unit
    }

    @JvmField
    var lambda_9: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "")
        Unit
    }

    @JvmField
    var lambda_10: @Composable () -> Unit = {
        Text("Когда обязательно?")
        Unit
    }

    @JvmField
    var lambda_11: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        Unit
    }

    @JvmField
    var lambda_12: @Composable RowScope.() -> Unit = {
        Text("Отмена")
        Unit
    }

    @JvmField
    var lambda_13: @Composable () -> Unit = {
        Icon(Icons.Default.PersonAdd, "")
        Unit
    }

    @JvmField
    var lambda_14: @Composable () -> Unit = {
        Text("Поиск сотрудника")
        Unit
    }

    /**
     * Label text telling the user that user_id values may be typed in, separated by commas.
     */
    @JvmField
    var lambda_15: @Composable () -> Unit = {
        Text("Или введите user_id (через запятую)")
        Unit
    }

    @JvmField
    var lambda_16: @Composable () -> Unit = {
        Text("Исполнитель")
        Unit
    }

    @JvmField
    var lambda_17: @Composable () -> Unit = {
        Text("Ведущий")
        Unit
    }

    @JvmField
    var lambda_18: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
        Unit
    }

    @JvmField
    var lambda_19: @Composable RowScope.() -> Unit = {
        Text("Отмена")
        Unit
    }

    @JvmField
    var lambda_20: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
        Unit
    }

    @JvmField
    var lambda_21: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AttachFile, "Прикрепить файл")
        Unit
    }

    @JvmField
    var lambda_22: @Composable () -> Unit = {
        Text("Сообщение")
        Unit
    }

    /**
     * Same Send icon as lambda_5, but with no receiver and an empty description, so it fits a
     * non-button slot.
     */
    @JvmField
    var lambda_23: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, "")
        Unit
    }

    /**
     * Each getter reads its field at call time, so a reassignment of the var reaches callers that
     * use either the getter or the field.
     */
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
