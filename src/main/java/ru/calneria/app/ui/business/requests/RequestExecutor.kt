/*
 * One user's role on a request, with nullable accept and decline times kept as strings.
 */
package ru.calneria.app.ui.business.requests

data class RequestExecutor(
    val userId: String,
    val role: String,
    val acceptedAt: String?,
    val declinedAt: String?,
)
