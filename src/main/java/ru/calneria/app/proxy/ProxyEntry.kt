/*
 * Serializable record of one saved proxy: its id, display name and URL.
 */
package ru.calneria.app.proxy

import kotlinx.serialization.Serializable

@Serializable
data class ProxyEntry(
    val id: String,
    val name: String,
    val url: String
)
