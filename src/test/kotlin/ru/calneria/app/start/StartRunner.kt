package ru.calneria.app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.MainRule

/**
 * The app's start (README): Robolectric, as the host, launches MainActivity with the server setting
 * pointed at the stub server on this machine, prints what the first screens hold and, in NATIVE
 * graphics (`-Drobolectric.graphicsMode=NATIVE`, x86-64 only), saves the last as a PNG. Not a test: its
 * name keeps it out of `mvn test`; it runs by `-Dtest=StartRunner`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class StartRunner {
    @get:Rule
    val app = MainRule()

    @Test
    fun start() {
        val activity = app.launch()
        app.compose.waitForIdle()
        println(app.compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        // A fresh install opens on the permissions onboarding; skip it as a user would, to the login.
        // The button sits below the window's bottom edge, where a tap does nothing: scroll to it first.
        val skip = app.compose.onAllNodesWithText("Пропустить", substring = true)
        if (skip.fetchSemanticsNodes().isNotEmpty()) {
            skip[0].performScrollTo().performClick()
            app.compose.waitForIdle()
            println(app.compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
