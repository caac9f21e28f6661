/*
 * Runs the whole app under MainRule against a stub server that one class rule keeps for every test
 * here. The editor test makes a blog and a published post through the signed-in user's own
 * TransportApi, opens the editor, finds its WebView and calls the AndroidBridge object the way the
 * page would. It then reads the script the app evaluates back. The paid test lets a StubPeer own a
 * priced blog and checks three lists through ApiEndpoints. Each test calls onboardingDone and
 * signIn before launch.
 */
package ru.calneria.app.blogs

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.blogs.editor.AndroidBridge

/** From MainActivity: the visual editor gets the post it edits; a paid post's text stays with those who paid. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class BlogEditorAndPaidTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule
    val app = MainRule()

    private val ui get() = app.compose

    /**
     * Waits for «Чаты» first, so the main screen is up before the «Блоги» tab is pressed. The
     * unmerged tree is searched, so a description on a child node is found too.
     */
    private fun openBlogs() {
        app.waitFor("Чаты")
        ui.onNodeWithContentDescription("Блоги", useUnmergedTree = true).performClick()
    }

    /**
     * Collects WebViews depth first: a WebView yields itself, a ViewGroup yields the WebViews of
     * its children in index order, and any other view yields nothing.
     */
    private fun View.webViews(): List<WebView> = when (this) {
        is WebView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
        else -> emptyList()
    }

    @Test
    fun visualEditorPageGetsThePostItEdits() {
        app.onboardingDone()
        app.signIn("Фёдор")
        val blogId = runBlocking { TransportManager.api.blogCreate("Заметки Фёдора", null) }["id"]!!.jsonPrimitive.content
        runBlocking {
            val post = TransportManager.api.blogPostCreate(blogId, buildJsonObject { put("title", "Старое название"); put("body_html", "<p>Старый текст</p>") })
            TransportManager.api.blogPostPublish(post["id"]!!.jsonPrimitive.content)
        }
        val activity = app.launch()
        openBlogs()
        app.waitFor("Мои блоги")
        ui.onNodeWithText("Мои блоги").performClick()
        app.waitFor("Заметки Фёдора")
        ui.onNodeWithText("Заметки Фёдора").performClick()
        app.waitFor("Редактировать")
        ui.onNodeWithText("Редактировать").performClick()
        app.waitFor("Редактирование")
        // Seeing «Редактирование» does not mean the WebView is attached yet, so the test waits for
        // the view itself; single() below then needs exactly one.
        app.waitUntil { activity.window.decorView.webViews().isNotEmpty() }
        // The page's first call, as index.html makes it; the answer goes back into the page.
        val web = shadowOf(activity.window.decorView.webViews().single())
        (web.getJavascriptInterface("AndroidBridge") as AndroidBridge).invoke("blog_post_get", "{}", 1)
        // The 1 matches the id passed as the third argument of invoke, so this string is the app's
        // answer to that call and not some other script.
        app.waitUntil { web.lastEvaluatedJavascript.orEmpty().startsWith("window.bridgeResolve(1, true") }
        assertTrue("Старое название" in web.lastEvaluatedJavascript && "Старый текст" in web.lastEvaluatedJavascript)
    }

    @Test
    fun paidPostComesWithoutItsTextInTheFeedsAndTheBlog() {
        app.onboardingDone()
        app.signIn("Юлия")
        StubPeer("Яков").use { yakov ->
            val blogId = yakov.call("blog_create", "name" to "Платный клуб", "description" to "")["id"]!!.jsonPrimitive.content
            val postId = yakov.call("blog_post_create", "blog_id" to blogId, "title" to "Закрытая запись", "body_html" to "<p>Тайна</p>")["id"]!!.jsonPrimitive.content
            yakov.call("blog_post_publish", "post_id" to postId)
            // 9900 kopecks is 99 ₽ a month; the subscription below is made through blogSubscribe,
            // with no payment.
            yakov.call("blog_set_paid_price", "blog_id" to blogId, "price_kopecks" to 9900)
            runBlocking { TransportManager.api.blogSubscribe(blogId) }
            app.launch()
            openBlogs()
            app.waitFor("Закрытая запись")
            runBlocking {
                // single throws when the post is missing or listed twice, so each check also
                // proves the post is in that list exactly once.
                assertEquals("", ApiEndpoints.blogFeedMain().items.single { it.post.id == postId }.post.bodyHtml)
                assertEquals("", ApiEndpoints.blogPostListInBlog(blogId).items.single { it.post.id == postId }.post.bodyHtml)
                // After unsubscribing, the bored feed is checked too, so the empty body does not
                // depend on the free subscription.
                TransportManager.api.blogUnsubscribe(blogId)
                assertEquals("", ApiEndpoints.blogFeedBored().items.single { it.post.id == postId }.post.bodyHtml)
            }
        }
    }
}
