/*
 * Delegates straight to tierPolicyLoop under a run-prefixed entry point.
 */
package ru.calneria.app.ui.calls

internal suspend fun HttpCallAudioManager.runTierPolicyLoop() =
    tierPolicyLoop()
