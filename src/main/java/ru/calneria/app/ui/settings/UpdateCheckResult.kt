/*
 * Models the three outcomes of an update check: up to date with the current version, a newer
 * server version with its date, or an error message.
 */
package ru.calneria.app.ui.settings

sealed class UpdateCheckResult {
    data class UpToDate(val version: String) : UpdateCheckResult()
    data class UpdateAvailable(
        val current: String,
        val serverVersion: String,
        val serverDate: String
    ) : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
