package ru.calneria.app.ui.chats.topics

/**
 * Does nothing when called; fits any slot expecting a no-argument action.
 */
private val ActiveTabRow6NoOp8: () -> Unit = {}
