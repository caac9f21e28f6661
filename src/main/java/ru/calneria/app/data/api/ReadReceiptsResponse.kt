/*
 * Read-receipt list reply; missing fields decode as false and an empty list.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReadReceiptsResponse(
    val ok: Boolean = false,
    val readers: List<ReadReceiptEntry> = emptyList(),
)
