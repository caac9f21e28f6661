/*
 * Runs the given role refresh callback once and does nothing else.
 */
package ru.calneria.app.ui.chats

suspend fun reloadRoles(refreshRoles: suspend () -> Unit) {
    refreshRoles()
}
