package ru.calneria.app.data.repository

/** Правила попадания чата в папку. */
data class FolderRules(
    val includeTypes: List<String> = emptyList(),
    val includeChats: List<String> = emptyList(),
    val includeOrgs: List<String> = emptyList(),
    val excludeTypes: List<String> = emptyList(),
    val excludeChats: List<String> = emptyList(),
    val excludeOrgs: List<String> = emptyList(),
)
