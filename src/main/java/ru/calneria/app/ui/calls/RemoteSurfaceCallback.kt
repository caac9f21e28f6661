/*
 * Mirrors a SurfaceHolder's surface into Compose state. The state is set on create and on every
 * change, and is cleared to null on destroy, so readers see null whenever the surface is gone.
 */
package ru.calneria.app.ui.calls

import android.view.Surface
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState

class RemoteSurfaceCallback(
    private val remoteSurfaceState: MutableState<Surface?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        remoteSurfaceState.value = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        remoteSurfaceState.value = holder.surface
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        remoteSurfaceState.value = null
    }
}
