/*
 * Pairs a list of admin log entries with a nullable cursor string.
 */
package ru.calneria.app.data.api

data class AdminLogListResp(
    val entries: List<AdminLogEntry>,
    val nextCursor: String?,
)
