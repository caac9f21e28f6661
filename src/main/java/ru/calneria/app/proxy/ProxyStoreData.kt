/*
 * Serializable record of the saved proxy entries and the selected entry's id.
 */
package ru.calneria.app.proxy

import kotlinx.serialization.Serializable

@Serializable
data class ProxyStoreData(
    val entries: List<ProxyEntry> = emptyList(),
    val activeId: String? = null,
)
