/*
 * Enumerates three menu actions: OPEN, REMOVE and MOVE.
 */
package ru.calneria.app.ui.favorites

internal enum class MenuAct { OPEN, REMOVE, MOVE }
