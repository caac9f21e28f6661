/*
 * Delegates straight to captureLoop, passing the data-plane client unchanged.
 */
package ru.calneria.app.ui.calls

import ru.calneria.app.transport.DataPlaneClient

internal suspend fun HttpCallAudioManager.runCaptureLoop(dataPlaneClient: DataPlaneClient) =
    captureLoop(dataPlaneClient)
