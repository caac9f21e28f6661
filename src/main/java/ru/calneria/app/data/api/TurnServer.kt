/*
 * TURN server entry; every field has a default, so missing JSON keys decode as empty values.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TurnServer(
    val urls: List<String> = emptyList(),
    val username: String = "",
    val credential: String = "",
)
