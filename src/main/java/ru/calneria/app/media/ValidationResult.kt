/*
 * Either Ok, or Rejected carrying a reason string.
 */
package ru.calneria.app.media

sealed class ValidationResult {
    object Ok : ValidationResult()
    data class Rejected(val reason: String) : ValidationResult()
}
