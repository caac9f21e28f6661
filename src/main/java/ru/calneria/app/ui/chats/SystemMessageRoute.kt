/*
 * Closed set of two destinations: a settings tab with optional anchor, or an optional topic.
 */
package ru.calneria.app.ui.chats

sealed class SystemMessageRoute {
    data class Settings(val tab: String, val anchor: String?) : SystemMessageRoute()
    data class Topics(val topicId: String?) : SystemMessageRoute()
}
