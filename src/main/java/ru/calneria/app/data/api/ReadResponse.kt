/*
 * Reply carrying only an ok flag, which has no default and must be present.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReadResponse(val ok: Boolean)
