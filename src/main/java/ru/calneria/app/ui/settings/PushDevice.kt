/*
 * Holds one push device record, with timestamps kept as strings.
 */
package ru.calneria.app.ui.settings

data class PushDevice(
    val deviceUid: String,
    val topic: String,
    val platform: String,
    val encrypted: Boolean,
    val createdAt: String,
    val lastSeenAt: String
)
