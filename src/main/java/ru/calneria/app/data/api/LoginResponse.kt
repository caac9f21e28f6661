/*
 * Login result: a session token plus the user's id and display name, deserialized via
 * kotlinx.serialization.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val userId: String,
    val displayName: String,
)
