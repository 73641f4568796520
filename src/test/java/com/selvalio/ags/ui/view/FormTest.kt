/*
 * Tests for JSONF forms: drafts the host fails to save or read, the full fill, save and send flow,
 * a missing required answer, sending in the background, and picking a theme. openForm writes a
 * form with a required text field "ten" and a radio field "mau" with two options, shows it, and
 * waits for its title. failDraft replaces the mock server's dispatcher: every api/form/draft call
 * is logged by method, the chosen method gets a 500 reply, and every other request goes to the
 * original dispatcher.
 */
package com.selvalio.ags.ui.view

import com.selvalio.ags.ui.agent.AgentStandIns
import androidx.compose.ui.test.hasSetTextAction
import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.waitOnMain
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val host = s.host
    private val session = s.session()
    private val target = host.pointApp(app)

    @After fun stop() = s.close()

    private val formPath = "forms/dang-ky.jsonf"
    /**
     * Returns a closure rather than a value, so the caller can check later whether onDone has
     * fired.
     */
    private fun openForm(onSend: (String) -> Boolean): () -> Boolean {
        host.files[formPath] = """{"title":"Đăng ký","fields":[{"name":"ten","label":"Tên","type":"text","required":true},
            {"name":"mau","label":"Màu","type":"radio","options":[{"label":"Xanh"},{"label":"Đỏ"}]}]}""".toByteArray()
        var done = false
        // The same conversation "7" is given to every test that uses this helper.
        compose.setContent { JsonfFormContent(session, target, formPath, conv = "7", onDone = { done = true }, onSendAgent = onSend) }
        waitOnMain(30_000) { compose.onAllNodesWithText("Đăng ký").fetchSemanticsNodes().isNotEmpty() }
        return { done }
    }

    /** From now on the host answers [method] api/form/draft with an error; returns the calls to api/form/draft it had. */
    private fun failDraft(method: String): List<String> {
        // The dispatcher runs on MockWebServer's threads while the test reads from the main
        // thread, so the list has to be thread safe.
        val calls = CopyOnWriteArrayList<String>()
        // The original dispatcher is kept, so all requests that are not failed still get the
        // host's usual answers.
        val real = host.server.dispatcher
        host.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only paths starting with /api/form/draft are logged or failed.
                if (!request.path.orEmpty().startsWith("/api/form/draft")) return real.dispatch(request)
                calls += request.method.orEmpty()
                return if (request.method == method) MockResponse().setResponseCode(500) else real.dispatch(request)
            }
        }
        return calls
    }

    /**
     * Picking a radio option starts a draft save, which the host refuses with a 500. The form's
     * title must still be shown afterwards.
     */
    @Test fun aDraftTheHostFailsToSaveIsDroppedAndTheFormGoesOn() {
        val calls = failDraft("POST")
        openForm { true }
        compose.onNodeWithText("Xanh").performClick()
        waitOnMain(30_000) { "POST" in calls }
        // Let the refused save come back to the screen.
        runCatching { waitOnMain(2_000) { false } }
        compose.waitForIdle()
        compose.onNodeWithText("Đăng ký").assertExists()
    }

    /**
     * The host holds a draft with "Đỏ", but reading it fails, while the form marks "Xanh" as
     * suggested. Only the one GET may reach the drafts endpoint, and the stored draft must still
     * say "Đỏ".
     */
    @Test fun aDraftTheHostFailsToReadIsNotOverwrittenBySuggestions() {
        host.formDrafts[formPath] = JSONObject().put("mau", "Đỏ")
        val calls = failDraft("GET")
        host.files[formPath] = """{"title":"Đăng ký","fields":[
            {"name":"mau","label":"Màu","type":"radio","options":[{"label":"Xanh","suggest":true},{"label":"Đỏ"}]}]}""".toByteArray()
        compose.setContent { JsonfFormContent(session, target, formPath, conv = "7", onDone = {}, onSendAgent = { true }) }
        // The wait ends only after the form is shown and at least one draft call has arrived.
        waitOnMain(30_000) { compose.onAllNodesWithText("Đăng ký").fetchSemanticsNodes().isNotEmpty() && calls.isNotEmpty() }
        // A save would follow the suggestion at once; give it time to arrive.
        runCatching { waitOnMain(3_000) { "POST" in calls } }
        assertEquals(listOf("GET"), calls.toList())
        assertEquals("Đỏ", host.formDrafts.getValue(formPath).getString("mau"))
    }

    /**
     * The test types into the first text field and picks "Xanh", then waits until the host's draft
     * holds that choice. After "Gửi" is tapped, onDone must fire, the saved JSON must match with
     * "ten" before "mau", the agent must get JsonfLogic.sendText for the path, and the view for
     * conversation "7" must be closed.
     */
    @Test fun aFormIsFilledDraftedSavedAndSentToTheAgent() {
        var sent: String? = null
        val done = openForm { sent = it; true }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Bình")
        compose.onNodeWithText("Xanh").performClick()
        waitOnMain(30_000) { host.formDrafts[formPath]?.optString("mau") == "Xanh" }
        compose.onNodeWithText("Gửi").performClick()
        waitOnMain(30_000) { done() }
        assertEquals("""{"ten":"Bình","mau":"Xanh"}""", host.formSaved.getValue(formPath).toString())
        assertEquals(JsonfLogic.sendText(formPath), sent)
        waitOnMain(30_000) { host.closedViews == listOf("7" to formPath) }
    }

    /**
     * Tapping "Lưu" with "Tên" empty shows the message naming that label, and nothing is saved on
     * the host.
     */
    @Test fun aRequiredAnswerMissingKeepsTheFormUnsaved() {
        openForm { true }
        compose.onNodeWithText("Lưu").performClick()
        compose.onNodeWithText("Chưa trả lời câu bắt buộc: Tên").assertExists()
        assertTrue(formPath !in host.formSaved)
    }

    /**
     * A real project and conversation are made first, and their ids are then passed to Luot as
     * strings. The wait ends once a view is closed and the path has left dangGui. The saved form,
     * a single injection into the conversation and an emptied draft are then checked.
     */
    @Test fun aFormIsSentInTheBackgroundAndItsViewClosed() {
        val client = HostClient(app, session, target)
        val project = JSONObject(client.rawPost("api/projects", """{"name":"web"}""")).getInt("id")
        val conv = JSONObject(client.rawPost("api/conversations", """{"project_id":$project}""")).getInt("id").toString()
        val path = "forms/dang-ky.jsonf"
        val data = mapOf("path" to path, "data" to mapOf("ten" to "Bình"))
        FormGuiNen.gui(FormGuiNen.Luot(path, "Đăng ký", data, data, conv, JsonfLogic.sendText(path), conv, null, app, target, session))
        waitOnMain(30_000) { host.closedViews.isNotEmpty() && path !in FormGuiNen.dangGui }
        assertEquals("Bình", host.formSaved.getValue(path).getString("ten"))
        assertEquals(listOf(conv.toInt() to JsonfLogic.sendText(path)), host.injected)
        assertEquals(0, host.formDrafts.getValue(path).length())
    }

    @Test fun aThemeIsPickedFromTheComputersList() {
        // The first theme from the mock list is served by the host under the name "giay-kem".
        val theme = JSONObject(FormThemeNet.MOCK_THEME_LIST_JSON).getJSONArray("muc").getJSONObject(0).getJSONObject("theme")
        host.themes["giay-kem"] = theme
        var picked: FormTheme? = null
        compose.setContent { FormThemeSheet(target, session, current = null, onPick = { picked = it }, onDismiss = {}) }
        waitOnMain(30_000) { compose.onAllNodesWithText("giay-kem").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("giay-kem").performClick()
        // The sheet should list the theme by name and pass the tapped theme to onPick.
        assertEquals("giay-kem", picked!!.ten)
    }
}
