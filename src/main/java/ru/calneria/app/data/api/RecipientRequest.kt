package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

/**
 * Собеседник личного диалога по username; тот же вид у recipient в ответе create_dm.
 */
@Serializable
data class RecipientRequest(val username: String = "")
