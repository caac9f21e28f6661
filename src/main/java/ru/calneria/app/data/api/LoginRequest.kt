/*
 * Holds the email and password that are serialized to request a login.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
