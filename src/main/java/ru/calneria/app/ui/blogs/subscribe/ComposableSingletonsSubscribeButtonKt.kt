/*
 * Holds fixed Compose content lambdas that each render one Russian text and read no state or
 * arguments. As top-level values, each is created once and then reused. Those with a RowScope
 * receiver can only be invoked inside a row scope, such as a Material3 Button content slot, while
 * the plain ones fit any composable slot.
 */
package ru.calneria.app.ui.blogs.subscribe

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static content lambdas for the subscribe button and its dialogs.
 */


internal val subscribeLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        "Подписаться",
        style = MaterialTheme.typography.labelMedium
    )
}

internal val unsubscribeLabel: @Composable () -> Unit = {
    Text(
        "Вам доступен ограниченный контент."
    )
}

internal val unsubscribeTitle: @Composable () -> Unit = {
    Text("Отписаться")
}

/**
 * This label passes its text by name, while subscribeLabel alone also sets a typography style
 * (labelMedium).
 */
internal val unsubscribeButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Отписаться",
    )
}

internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("Отмена")
}

internal val unsubscribeQuestion: @Composable () -> Unit = {
    Text("Отписаться от блога?")
}

internal val unsubscribeInfo: @Composable () -> Unit = {
    Text("Вы перестанете получать новые посты этого блога в подписочной ленте.")
}

internal val specifyNowLabel: @Composable (RowScope.() -> Unit) = {
    Text("Указать сейчас")
}

internal val laterLabel: @Composable (RowScope.() -> Unit) = {
    Text("Позже")
}


internal val ageNotSpecifiedText: @Composable () -> Unit = {
    Text("Вы не указали возраст")
}
