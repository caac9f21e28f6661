/*
 * Delegates straight to timeStretchDetectorLoop, returning whatever that suspend call returns.
 */
package ru.calneria.app.ui.calls

internal suspend fun HttpCallAudioManager.runTimeStretchDetectorLoop() =
    timeStretchDetectorLoop()
