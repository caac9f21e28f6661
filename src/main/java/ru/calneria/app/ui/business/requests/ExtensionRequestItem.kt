/*
 * Immutable extension request record; only decisionNote and createdAt may be null.
 */
package ru.calneria.app.ui.business.requests

data class ExtensionRequestItem(
    val id: String, val requestedBy: String, val extensionMinutes: Int, val reason: String,
    val status: String, val decisionNote: String?, val createdAt: String?,
)
