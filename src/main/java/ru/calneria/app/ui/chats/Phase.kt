/*
 * Closed set of phases: four singleton states, plus Failed, which carries a message.
 */
package ru.calneria.app.ui.chats

internal sealed class Phase {
        object Recording : Phase()
        object Paused : Phase()
        object Review : Phase()
        object TooShort : Phase()
        data class Failed(val message: String) : Phase()
    }
