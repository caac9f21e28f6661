/*
 * Checks when DeviceCapabilities allows time stretching. It is on by default on Robolectric's
 * device and off while the device reports low RAM. Once marked broken it stays off, with the mark
 * kept in shared preferences.
 */
package ru.calneria.app.util

import android.app.ActivityManager
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceCapabilitiesTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun timeStretchIsOffOnLowRamAndStaysOffOnceMarkedBroken() {
        // Robolectric's default device does not report low RAM, so support is expected at the
        // start.
        assertTrue(DeviceCapabilities.supportsTimeStretch(ctx))

        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setIsLowRamDevice(true)
        assertFalse(DeviceCapabilities.supportsTimeStretch(ctx))
        // Low RAM is turned off again, so the next false can only come from the broken mark.
        shadowOf(am).setIsLowRamDevice(false)

        DeviceCapabilities.markTimeStretchBroken(ctx, "in-call detector")
        assertFalse(DeviceCapabilities.supportsTimeStretch(ctx))
        // The mark is kept in the app's preferences, not in memory only.
        assertTrue(ctx.getSharedPreferences("calneria_device_caps", Context.MODE_PRIVATE).contains("time_stretch_broken"))
    }
}
