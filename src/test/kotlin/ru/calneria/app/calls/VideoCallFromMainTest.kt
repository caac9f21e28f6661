/*
 * Runs an incoming video call through the full MainActivity, with the polling service started by
 * hand, a paced microphone and a data-plane peer joining the call. After the user answers, the
 * test hands the remote video's SurfaceView a surface and waits for the camera path to log an
 * outcome. It then sends one framed keyframe and checks that the decoder queues it. Progress is
 * read from DebugLog lines rather than from UI state, so the checks depend on the exact log texts.
 */
package ru.calneria.app.calls

import android.Manifest
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSurfaceView
import ru.calneria.app.CalneriaApp
import ru.calneria.app.service.PollingService
import ru.calneria.app.testing.DataPlanePeer
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.pacedMicrophone
import ru.calneria.app.util.DebugLog

/** A video call from MainActivity: CameraX is configured, and the peer's frames reach the decoder. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the call controls sit below the caller's name and status.
@Config(application = CalneriaApp::class, qualifiers = "w411dp-h891dp")
class VideoCallFromMainTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainRule()

    private val ui get() = app.compose

    /**
     * A substring match against every line collected in DebugLog so far.
     */
    private fun logged(text: String) = DebugLog.lines.value.any { text in it }

    /**
     * A depth-first walk of the view tree that collects every SurfaceView; a SurfaceView's own
     * subtree is not searched, and a view that is neither a SurfaceView nor a group adds nothing.
     */
    private fun View.surfaceViews(): List<SurfaceView> =
        if (this is SurfaceView) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).surfaceViews() } }.orEmpty()

    @Test
    fun anAcceptedVideoCallGetsPastCameraXConfigurationAndDecodesThePeersVideo() {
        app.onboardingDone()
        val me = app.signIn("Vika")
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        pacedMicrophone()
        // The service is created and started by hand with flags 0 and start id 1, and it is
        // destroyed only after the peer has been closed.
        val polling = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        val main = app.launch()
        StubPeer("Gleb").use { peer ->
            peer.call("call_request", "callee_id" to me, "is_video" to true)
            app.waitUntil { ui.onAllNodesWithContentDescription("Ответить").fetchSemanticsNodes().isNotEmpty() }
            ui.onNodeWithContentDescription("Ответить").performClick()
            // The data_token from the call_status_changed event that follows the answer is what
            // the data-plane peer uses to reach the relay for this call.
            DataPlanePeer(peer.event("call_status_changed")["data_token"]!!.jsonPrimitive.content).use { dp ->
                // The remote video's SurfaceView gets its surface, as the window system gives it one.
                app.waitUntil { main.window.decorView.surfaceViews().isNotEmpty() }
                // Wrapping a SurfaceTexture gives a real Surface object. The fake holder returns
                // it to every callback registered on the first SurfaceView found, as the window
                // system's surfaceCreated would.
                val surface = Surface(SurfaceTexture(0))
                val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface }
                shadowOf(main.window.decorView.surfaceViews().first()).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }

                // No camera on the test host: CameraX, configured, finds none to bind.
                app.waitUntil { logged("[VIDEO] camera bound") || logged("[VIDEO] camera bind error") }
                // Either outcome log line is accepted, since the host may have no camera; the
                // point is that CameraX never logged that it was not configured properly.
                assertFalse(logged("not configured properly"))

                // The peer's keyframe goes through the relay to the decoder: [seq][flags][rotation][…] then the H.264 bytes.
                val prefix = byteArrayOf(0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0)
                // The 11-byte prefix goes ahead of the H.264 bytes in one send; the decoder log
                // line with #1 shows that this first frame was queued.
                dp.send(0x04, prefix + byteArrayOf(0, 0, 0, 1, 0x65, 0x10, 0x20))
                app.waitUntil { logged("[VIDEO] decoder queued #1") }
            }
        }
        polling.destroy()
    }
}
