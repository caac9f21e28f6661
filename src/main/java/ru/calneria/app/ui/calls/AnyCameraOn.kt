/*
 * Returns true when either cameraOn or otherCameraOn is true.
 */
package ru.calneria.app.ui.calls

internal suspend fun anyCameraOn(
    cameraOn: Boolean,
    otherCameraOn: Boolean,
): Boolean {
    return cameraOn || otherCameraOn
}
