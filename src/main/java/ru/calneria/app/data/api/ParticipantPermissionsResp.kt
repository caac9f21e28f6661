/*
 * Holds a participant's permission strings together with their RoleRef entries.
 */
package ru.calneria.app.data.api

data class ParticipantPermissionsResp(
    val permissions: List<String>,
    val roles: List<RoleRef>,
)
