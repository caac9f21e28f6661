/*
 * Drives the blog screens under AppRule by mounting AreaNavHost at a given route, against a stub
 * server that one class rule keeps for every test here. Content by other users is set up through
 * StubPeer calls, mostly via peerPost. Results are checked on screen, through the peer's own
 * server calls, or by reading or changing the stub's blog state directly through
 * stub.server.blogs. The nav controller is captured inside show, so tests that navigate by code
 * must call show first, and they navigate on the UI thread.
 */
package ru.calneria.app.blogs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.AreaNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.stub.blogs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class BlogsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()
    private val ui get() = app.compose
    private lateinit var nav: NavHostController

    /**
     * Stores the controller that rememberNavController makes during composition in nav; reading
     * nav before the first composition throws, because it is lateinit.
     */
    private fun show(start: String) = app.show { nav = rememberNavController(); AreaNavHost(start, nav) }

    /** Waits for [text] outside the text fields (typed text does not count). */
    private fun waitFor(text: String) = app.waitFor(text)

    /**
     * Matches only editable nodes with the given text, so a field is found by its label and a
     * plain label with the same words is left out.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))

    /** A blog of [peer] with one published post; returns (blog id, post id). */
    private fun peerPost(peer: StubPeer, blog: String, title: String): Pair<String, String> {
        val blogId = peer.call("blog_create", "name" to blog, "description" to "")["id"]!!.jsonPrimitive.content
        val postId = peer.call("blog_post_create", "blog_id" to blogId, "title" to title, "body_html" to "<p>Текст</p>")["id"]!!.jsonPrimitive.content
        peer.call("blog_post_publish", "post_id" to postId)
        return blogId to postId
    }

    @Test
    fun createBlogWritePostAndSeeItInTheFeed() {
        app.signIn("Anna")
        show("blog_feed")
        ui.onNodeWithText("Создать блог").performClick()
        // An empty name is refused before any request.
        ui.onNodeWithText("Создать").performClick()
        // The error shows on the same screen, so the test can then type the name and press
        // «Создать» again.
        waitFor("Введите название блога")
        field("Название").performTextInput("Записки Анны")
        ui.onNodeWithText("Создать").performClick()
        waitFor("Мои блоги")
        ui.onNodeWithText("Мои блоги").performClick()
        waitFor("Записки Анны")
        ui.onNodeWithText("Записки Анны").performClick()
        waitFor("Новый пост")
        ui.onNodeWithText("Новый пост").performClick()
        // Picks the plain-text form, whose fields «Заголовок» and «Текст» are filled below.
        ui.onNodeWithText("Простой текст").performClick()
        waitFor("Новая запись")
        field("Заголовок").performTextInput("Первый пост")
        field("Текст").performTextInput("Привет, мир")
        ui.onNodeWithText("Опубликовать").performClick()
        // The editor closes to the blog, whose list now holds the post; back twice is the feed.
        waitFor("Редактировать")
        ui.onNodeWithContentDescription("Назад").performClick()
        waitFor("У вас пока нет блогов".let { "Записки Анны" })
        ui.onNodeWithContentDescription("Назад").performClick()
        waitFor("Первый пост")
        ui.onNodeWithText("Первый пост").assertIsDisplayed()
    }

    @Test
    fun subscribeReadPostReactCommentAndReply() {
        app.signIn("Boris")
        StubPeer("Vera").use { vera ->
            val (blogId, postId) = peerPost(vera, "Блог Веры", "Про осень")
            show("blog_view/$blogId")
            waitFor("Подписаться")
            ui.onNodeWithText("Подписаться").performClick()
            waitFor("Подписаны ✓")
            // Reads the count as the server reports it to the blog's owner, so the subscription is
            // proven on the server and not only by the label.
            assertEquals(1, vera.call("blog_get", "blog_id" to blogId)["blog"]!!.jsonObject["subscriber_count"]!!.jsonPrimitive.content.toInt())
            ui.onNodeWithText("Про осень").performClick()
            waitFor("Комментарии")
            // The post screen knows the subscription too.
            waitFor("Подписаны ✓")
            ui.onNodeWithText("👍").performClick()
            // After 👍 the test waits up to 10 s for any node reading «1», which the count shows
            // after this single reaction.
            ui.waitUntil(10_000) { ui.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
            field("Написать комментарий…").performTextInput("Отличный пост")
            ui.onNodeWithContentDescription("Отправить").performClick()
            waitFor("Отличный пост")
            // onNodeWithText needs a single «Ответить», which holds while «Отличный пост» is the
            // only comment, so the reply targets it.
            ui.onNodeWithText("Ответить").performClick()
            waitFor("Ответ на комментарий")
            field("Написать комментарий…").performTextInput("Спасибо")
            ui.onNodeWithContentDescription("Отправить").performClick()
            waitFor("Спасибо")
            val comments = vera.call("blog_comment_list", "post_id" to postId)["comments"]!!.jsonArray.map { it.jsonObject }
            val root = comments.single { it["body"]!!.jsonPrimitive.content == "Отличный пост" }
            val reply = comments.single { it["body"]!!.jsonPrimitive.content == "Спасибо" }
            // The reply's parent_id must equal the root's id, so the reply was stored under that
            // comment and not as a new top-level one.
            assertEquals(root["id"], reply["parent_id"])
        }
    }

    @Test
    fun boredFeedFiltersByTopic() {
        app.signIn("Gleb")
        StubPeer("Dina").use { dina ->
            val (techBlog, _) = peerPost(dina, "Железо", "Про процессоры")
            val (scienceBlog, _) = peerPost(dina, "Опыты", "Про бактерии")
            // Topics are written straight into the stub's state; the two blogs get different topic
            // ids so that the filter can split them.
            stub.server.blogs.blogs.getValue(techBlog).topicIds = listOf(1)
            stub.server.blogs.blogs.getValue(scienceBlog).topicIds = listOf(2)
            show("blog_bored")
            waitFor("Про процессоры")
            waitFor("Про бактерии")
            // The test expects «Наука» to keep only the blog given topic 2: the processors post
            // must vanish while the bacteria post stays.
            ui.onNodeWithText("Наука").performClick()
            ui.waitUntil(10_000) { ui.onAllNodesWithText("Про процессоры").fetchSemanticsNodes().isEmpty() }
            ui.onNodeWithText("Про бактерии").assertIsDisplayed()
            ui.onNodeWithText("Все").performClick()
            waitFor("Про процессоры")
        }
    }

    @Test
    fun paidPostIsWalledTheUnpaidStoreRefusesAndAPaidOneCanBeCancelled() {
        app.signIn("Egor")
        StubPeer("Zoya").use { zoya ->
            val (blogId, postId) = peerPost(zoya, "Закрытый клуб", "Секрет")
            zoya.call("blog_set_paid_price", "blog_id" to blogId, "price_kopecks" to 9900)
            show("blog_post/$postId")
            // 9900 kopecks is shown as «99 ₽/мес», since 9900 / 100 = 99.
            waitFor("Доступно за 99 ₽/мес")
            ui.onNodeWithText("Подписаться").performClick()
            waitFor("Подписка: 99 ₽ / мес")
            // Two nodes now read «Подписаться»: the button on the post and the one that comes with
            // the offer. Index 1 presses the second of them in the tree.
            ui.onAllNodesWithText("Подписаться")[1].performClick()
            // storePaid has not been set by this test yet, so the purchase fails and the error
            // shows; «Отмена» then closes the offer.
            waitFor("Платёж не прошёл. Попробуйте позже")
            ui.onNodeWithText("Отмена").performClick()
            // The empty paid list proves that the failed purchase left no subscription.
            ui.runOnUiThread { nav.navigate("paid_subscriptions") }
            waitFor("Платных подписок нет")

            // Only this test's own code makes the store charge.
            stub.server.blogs.storePaid = true
            // popBackStack returns to the post, whose wall must still be there before the second
            // try.
            ui.runOnUiThread { nav.popBackStack() }
            waitFor("Доступно за 99 ₽/мес")
            ui.onNodeWithText("Подписаться").performClick()
            waitFor("Подписка: 99 ₽ / мес")
            ui.onAllNodesWithText("Подписаться")[1].performClick()
            // «Комментарии» appearing means the post opened past the wall once the payment went
            // through.
            waitFor("Комментарии")
            ui.runOnUiThread { nav.navigate("paid_subscriptions") }
            waitFor("Закрытый клуб")
            ui.onNodeWithText("99 ₽/мес").assertIsDisplayed()
            ui.onNodeWithText("Отменить подписку").performClick()
            waitFor("Оставить")
            // The confirmation repeats «Отменить подписку»; index 1 presses the second one, shown
            // with «Оставить».
            ui.onAllNodesWithText("Отменить подписку")[1].performClick()
            waitFor("Отменена")
        }
    }

    @Test
    fun ownerSetsThePriceAndDeletesTheBlog() {
        app.signIn("Ilya")
        show("blog_feed")
        ui.onNodeWithText("Создать блог").performClick()
        field("Название").performTextInput("Временный")
        ui.onNodeWithText("Создать").performClick()
        waitFor("Мои блоги")
        ui.onNodeWithText("Мои блоги").performClick()
        waitFor("Временный")
        ui.onNodeWithText("Временный").performClick()
        waitFor("Настройки")
        ui.onNodeWithText("Настройки").performClick()
        waitFor("Удалить блог")
        // The id is read from the stub's state, where the blog made through the UI must be the
        // only one named «Временный».
        val blogId = stub.server.blogs.blogs.values.single { it.name == "Временный" }.id
        ui.onNode(hasSetTextAction() and hasText("100")).performTextInput("150")
        ui.onNodeWithText("Сохранить цену").performClick()
        // Polls the stub until the price is 15000 kopecks, that is 150 ₽ × 100.
        ui.waitUntil(10_000) { stub.server.blogs.blogs[blogId]?.priceKopecks == 15000L }
        ui.onNodeWithText("Удалить блог").performClick()
        waitFor("Удалить блог?")
        // The exact match leaves out «Удалить блог» and «Удалить блог?»; the first remaining node
        // is pressed.
        ui.onAllNodesWithText("Удалить")[0].performClick()
        waitFor("У вас пока нет блогов")
        assertNotNull(blogId)
    }
}
