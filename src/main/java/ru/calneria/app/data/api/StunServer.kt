/*
 * Serializable STUN server entry whose URL list defaults to empty when the field is absent.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StunServer(val urls: List<String> = emptyList())
