/*
 * Pairs a ChatRoleInfo with its permission key strings in a plain data class.
 */
package ru.calneria.app.data.api

data class RoleDetailsResp(
    val role: ChatRoleInfo,
    val permissionKeys: List<String>,
)
