package ru.calneria.app.ui.docs.versions

/** Client-side version policy. */
data class VersionSettingsUi(
    val retentionDays: Int = 7,
    /** Maximum number of versions. */
    val maxVersions: Int = 100,
    /** Auto-save interval (minutes). */
    val autoSaveMinutes: Int = 5,
)
