/*
 * Drives the chat screen's prompt history panel under Robolectric against AgentStandIns' host,
 * whose prompts list the tests fill with JSON rows before the screen opens. chatWithPrompts
 * creates a project and a conversation through HostClient, seeds one row per text, sets ChatScreen
 * as the content and taps the history button. Each test then polls with until, because the panel
 * loads from the host asynchronously. The tests cover favouriting a prompt and picking it into the
 * composer, the scope filter between this chat, all chats and the project, and a search that must
 * page back past the first page.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.ui.agent.AgentStandIns
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.mainComposeRule
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsTheme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class PromptHistoryTest {
    /**
     * JUnit builds a new instance for each test, so these fields give each test its own started
     * host, and stop closes it afterwards.
     */
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val host = s.host
    private val session = s.session()
    /**
     * The target returned by pointApp is what both HostClient and ChatScreen address, so the
     * screen reads the same host the test seeds.
     */
    private val target = host.pointApp(app)
    private val client = HostClient(app, session, target)

    @After fun stop() { s.close() }

    /** A chat whose host has been sent [texts] in it, oldest first; the chat screen opens its history. */
    private fun chatWithPrompts(vararg texts: String): AGSConversation {
        // The project is named "ags", the same project name that is passed to ChatScreen below.
        val c = client.createConv(client.createProject("ags").id, "claude", "Thử", true)
        // Ids count up from the list's current size. Seeding two texts into an empty list gives
        // them ids 1 and 2, and a row added earlier by a test shifts them by one. Every row
        // carries this conversation's id and its project.
        for (t in texts) host.prompts += JSONObject().put("id", host.prompts.size + 1).put("conversation_id", c.id)
            .put("project_id", c.projectID).put("agent_id", "claude").put("prompt", t).put("at", "2026-01-02T03:04:05Z")
        // c.projectID ?: 0 passes 0 when the conversation has no project. The trailing lambdas are
        // callbacks that do nothing here.
        compose.setContent { AgsTheme { ChatScreen(session, target, c, c.projectID ?: 0, "ags", false, {}, { _, _ -> }, {}, {}, { _, _, _ -> }) } }
        // The click is retried inside the wait until the button exists and accepts the tap. After
        // 20 s the failure becomes an AssertionError naming this step.
        until("nút lịch sử") { runCatching { compose.onAllNodesWithContentDescription("Lịch sử prompt").onFirst().performClick() }.isSuccess }
        return c
    }

    /**
     * With sub set, the text may match inside a longer node text. The function only reports
     * whether any node matches and asserts nothing.
     */
    private fun exists(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    /**
     * Rethrows waitUntil's timeout as an AssertionError that carries what, so a failed wait names
     * the missing step.
     */
    private fun until(what: String, ok: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { ok() } }.getOrElse { throw AssertionError("chưa thấy: $what", it) }

    @Test
    fun sentPromptsAreListedFavouritedAndPickedIntoTheComposer() {
        chatWithPrompts("Sửa lỗi đăng nhập", "Viết test cho trang chủ")
        until("prompt đã gửi") { exists("Sửa lỗi đăng nhập") && exists("Viết test cho trang chủ") }
        // The newest comes first: its ♥ is the first.
        compose.onAllNodesWithContentDescription("Yêu thích").onFirst().performClick()
        // host.prompts[1] is the second seeded row, the newest, whose ♥ was tapped. The wait ends
        // once the host has stored is_fav on that row.
        until("♥ trên máy") { host.prompts[1].optBoolean("is_fav") }
        compose.onNodeWithText("Sửa lỗi đăng nhập").performClick()
        // Picking the row must close the panel, so its title text is gone, and put the prompt into
        // an editable node, the composer.
        until("vào ô soạn") { !exists("Lịch sử prompt") && compose.onAllNodes(hasSetTextAction() and hasText("Sửa lỗi đăng nhập")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theScopeDecidesWhoseChatsPromptsShow() {
        // The other chat lives in a separate project, so the project scope must also leave out its
        // prompt.
        val other = client.createConv(client.createProject("web").id, "claude", "Khác", true)
        // This row takes id 1, so the row that chatWithPrompts seeds gets id 2, from the list's
        // size.
        host.prompts += JSONObject().put("id", 1).put("conversation_id", other.id).put("project_id", other.projectID).put("prompt", "Prompt của chat khác")
        chatWithPrompts("Prompt của chat này")
        until("chat này") { exists("Prompt của chat này") }
        // Checked at once after the wait, because the default scope shows this chat's prompts
        // only.
        assertFalse(exists("Prompt của chat khác"))
        compose.onNodeWithText("Tất cả").performClick()
        until("mọi chat") { exists("Prompt của chat khác") && exists("Prompt của chat này") }
        compose.onNodeWithText("Dự án").performClick()
        until("dự án này") { exists("Prompt của chat này") && !exists("Prompt của chat khác") }
    }

    @Test
    fun aSearchScansOlderPagesUntilAnOldPromptMatches() {
        // 121 prompts in all. The special one is the oldest, and the 120 ordinary ones follow it,
        // so "Việc thường 119" is the newest.
        chatWithPrompts("Bản cũ đặc biệt", *Array(120) { "Việc thường $it" })
        // The first page holds the newest prompts, so the oldest one is not loaded yet when the
        // search starts.
        until("trang đầu") { exists("Việc thường 119") }
        compose.onNode(hasSetTextAction() and hasText("Tìm trong lịch sử…")).performTextInput("đặc biệt")
        until("prompt cũ khớp") { exists("Bản cũ đặc biệt") }
        // The summary counts all 121 scanned prompts, which shows the search paged through to the
        // oldest row.
        until("đã quét hết") { exists("Đã quét 121 prompt · có 1 câu khớp lọc trong cuộc chat này.") }
    }
}
