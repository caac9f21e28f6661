/*
 * Tests the updates screen against release files that the stub server lists from a temp directory
 * named in a system property. The first check finds only build 0.1 and must report it as current.
 * A newer APK is then written, and the screen must download it into the cache and open exactly one
 * package installer session.
 */
package ru.calneria.app.settings

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitText
import ru.calneria.app.ui.settings.UpdatesScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class UpdatesTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Created per test instance; cleanUp deletes it and clears the property, so later tests see no
     * releases.
     */
    private val releases = Files.createTempDirectory("releases").toFile()

    @After
    fun cleanUp() {
        System.clearProperty("calneria.stub.releases")
        releases.deleteRecursively()
    }

    @Test
    fun newerBuildIsDownloadedAndHandedToTheInstaller() {
        app.signIn("Ola")
        // Set after sign-in and before the first check, pointing the stub's release lookup at this
        // directory.
        System.setProperty("calneria.stub.releases", releases.path)
        // A 0.1 build dated at time zero; the screen must say that 0.1 is the latest version.
        File(releases, "calneria-0.1.apk").apply { writeBytes(ByteArray(10)); setLastModified(0) }
        app.show { UpdatesScreen(onBackClick = {}) }
        app.clickText("Проверить обновления")
        app.waitText("У вас последняя версия 0.1")
        app.clickText("Закрыть")

        // 300,000 bytes of the repeating values 0 to 250, so a truncated or reordered download
        // fails the array comparison.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        // A newer timestamp than the 0.1 file, written after the first check.
        File(releases, "calneria-0.2.apk").apply { writeBytes(apk); setLastModified(System.currentTimeMillis()) }
        app.clickText("Проверить обновления")
        app.waitText("Доступна версия 0.2", substring = true)
        app.clickText("Скачать и установить")
        val installer = app.context.packageManager.packageInstaller
        app.waitFor { installer.allSessions.isNotEmpty() }
        // The download is saved in the app cache under a name that carries the version,
        // update-0.2.apk.
        assertArrayEquals(apk, File(app.context.cacheDir, "update-0.2.apk").readBytes())
        assertEquals(1, installer.allSessions.size)
    }
}
