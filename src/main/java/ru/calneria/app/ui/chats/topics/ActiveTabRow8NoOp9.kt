package ru.calneria.app.ui.chats.topics

/**
 * A shared no-argument action whose body is empty, so invoking it has no effect.
 */
internal val ActiveTabRow8NoOp9: () -> Unit = {}
