package ru.calneria.app.data.repository

/** Cloud storage quota of the favorites and the offline mode flag. */
data class FavoriteQuota(
    val cloudLimit: Long = 1_610_612_736L,
    val cloudUsed: Long = 0,
    val offlineEnabled: Boolean = false,
)
