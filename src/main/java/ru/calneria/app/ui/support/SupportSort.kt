/*
 * Names three sort modes, which carry no comparison logic themselves.
 */
package ru.calneria.app.ui.support

enum class SupportSort { CREATED_DESC, LAST_MESSAGE_DESC, STATUS_OPEN_FIRST }
