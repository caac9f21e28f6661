/*
 * Names four support stages, with ordinals following declaration order from OPEN.
 */
package ru.calneria.app.ui.support

enum class SupportStage { OPEN, L1_CLOSED, CLOSED, AUDITED }
