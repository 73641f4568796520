package com.selvalio.ags.ui.chat

import com.selvalio.ags.ui.agent.AgentStandIns
import com.selvalio.ags.ui.agent.AgentTab
import com.selvalio.ags.ui.agent.openFromPanel
import com.selvalio.ags.ui.agent.waitFor
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.MachineFav
import com.selvalio.ags.ui.speak.ReplySpeaker
import com.selvalio.ags.ui.view.AgsGhiChuBus
import com.selvalio.ags.ui.view.JsonfLogic
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.swipeLeft
import com.selvalio.ags.forgetFileProviderRoots
import com.selvalio.ags.mainComposeRule
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.ui.gear.GearCenter
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsDisplayed
import com.selvalio.ags.ui.gear.GearItem
import org.json.JSONObject
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.ui.personal.AIConsent
import com.selvalio.ags.ui.theme.AgsTheme
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ChatScreenTest {
    /**
     * Hosts a ComponentActivity. Every helper below waits through this rule or searches its
     * activity's window for views.
     */
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val host = s.host
    private val session = s.session()
    /**
     * The screen and the test's own client share this target, so what the test injects or reads
     * goes through the same host the screen talks to.
     */
    private val target = host.pointApp(app)
    private val client = HostClient(app, session, target)

    @After fun stop() {
        s.close()
        forgetFileProviderRoots()
    }

    /**
     * Creates a project named "ags" on the host and a conversation in it. start decides whether
     * the conversation is running when the screen opens; aStoppedChatIsStartedAgain passes false.
     */
    private fun conv(start: Boolean = true): AGSConversation =
        client.createConv(client.createProject("ags").id, "claude", "Thử", start)

    /**
     * Written by ChatScreen's rename callback, and also by the direct rename call in
     * renamingTheChatSavesTheTitleOnTheHost.
     */
    private var renamed: String? = null
    /**
     * Written by ChatScreen's switch callback with the newly picked conversation; the switcher
     * test compares its id.
     */
    private var switched: AGSConversation? = null

    /**
     * Setting this false removes ChatScreen from composition and setting it true brings it back,
     * which the draft test uses to leave and re-enter a chat.
     */
    private val shown = mutableStateOf(true)

    /**
     * Replaces any earlier content with ChatScreen for c, using 0 as the project id when c has
     * none. Returns c so a call can wrap conv() and still give the conversation back.
     */
    private fun open(c: AGSConversation): AGSConversation {
        compose.setContent {
            AgsTheme {
                if (shown.value) ChatScreen(session, target, c, c.projectID ?: 0, "ags", false, {}, { _, _ -> }, { renamed = it }, {},
                    { _, nc, _ -> switched = nc })
            }
        }
        return c
    }

    /** Shows the Agent tab and opens a running chat from its panel, as a user does (its machine a favourite, so the panel lists it). */
    private fun fromPanel(): AGSConversation = conv().also {
        // Marks the machine a favourite before the Agent tab is composed, so its panel lists the
        // chat that openFromPanel looks for.
        MachineFav.toggle(app, target.machineKey, "Máy thử", target)
        compose.setContent { AgsTheme { AgentTab(session, AgentServerStore(app)) } }
        compose.openFromPanel("ags", "Thử")
    }

    /** Opens a running chat, waits until its terminal is live, and agrees to share data with the AI. */
    private fun live(): AGSConversation {
        AIConsent.set(app, true)
        val c = open(conv())
        // grid() throws through !! until the terminal view exists, so runCatching turns that into
        // a retry.
        until("lưới") { runCatching { grid() }.isSuccess }
        // Injecting a marker and reading it back proves host output reaches the grid before the
        // test continues.
        client.inject(c.id, "sẵn sàng")
        sees("sẵn sàng")
        return c
    }

    /**
     * Counts matching nodes without asserting, so it can be polled inside until; sub switches to
     * substring matching.
     */
    private fun exists(text: String, sub: Boolean = false) =
        compose.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()

    private fun type(text: String) {
        // Types into the first node that accepts set-text, which is the composer on this screen.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
    }

    private fun send() = compose.onNodeWithContentDescription("Gửi").performClick()

    /**
     * Depth-first search from the decor view that returns the first view of class c, or null. A
     * view that matches is returned before its children are searched.
     */
    private fun <V : View> find(c: Class<V>, v: View = compose.activity.window.decorView): V? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(c, g.getChildAt(it)) } }

    private fun grid() = find(GotmuxGridView::class.java)!!

    /**
     * Polls ok for up to 20 000 ms. A timeout is rethrown as an AssertionError naming what was
     * awaited, with the original failure as its cause.
     */
    private fun until(what: String, ok: () -> Boolean) =
        runCatching { compose.waitUntil(20_000) { ok() } }.getOrElse { throw AssertionError("chưa thấy: $what", it) }

    /** The terminal's text as the long-press sheet copies it ("Copy tất cả"). */
    private fun screenText(): String {
        val g = grid()
        val t = SystemClock.uptimeMillis()
        // Presses at (20, 20), then advances the main looper past the long-press timeout plus 100
        // ms before lifting, so the grid sees a long press and not a tap.
        compose.runOnUiThread { g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        compose.runOnUiThread { g.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 20f, 20f, 0)) }
        // With no dialog, or no "Copy tất cả" entry in it, this returns an empty string, so sees
        // keeps polling instead of failing at once.
        val d = ShadowDialog.getLatestDialog() ?: return ""
        allText(d.window!!.decorView).firstOrNull { it.text == "Copy tất cả" }?.performClick() ?: return ""
        d.dismiss()
        // Reads the clipboard's first item, or an empty string when there is no clip or no text.
        return (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    }

    /**
     * Collects every TextView in the subtree, each parent listed before its children.
     */
    private fun allText(v: View): List<TextView> =
        (if (v is TextView) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allText(g.getChildAt(it)) } } ?: emptyList())

    private fun sees(text: String) {
        // last lives outside the wait, so the failure message shows the terminal text from the
        // final poll.
        var last = ""
        runCatching { compose.waitUntil(20_000) { last = screenText(); text in last } }
            .onFailure { throw AssertionError("chưa thấy «$text» trong «$last»", it) }
    }

    @Test
    fun aPromptFromTheComposerReachesTheTerminalOnceTheUserConsents() {
        open(conv())
        // Waits for the composer, then retries the send button until a click succeeds.
        until("ô soạn") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("xin chào")
        until("nút gửi") { runCatching { compose.onNodeWithContentDescription("Gửi").performClick() }.isSuccess }
        // AIConsent is not set in this test, so sending brings up a consent prompt whose accept
        // button must be tapped before the text reaches the terminal.
        compose.onNodeWithText("Đồng ý").performClick()
        sees("xin chào")
    }

    @Test
    fun aStoppedChatIsStartedAgainAndItsTerminalComesUp() {
        val c = open(conv(start = false))
        // Opening a conversation that is not running should get the host to list it among the
        // running ids.
        until("bật lại") { c.id in client.runningIds() }
        client.inject(c.id, "đã chạy")
        sees("đã chạy")
    }

    @Test
    fun keysNamedKeysAndTypingStraightIntoTheTerminal() {
        AIConsent.set(app, true)
        val c = open(conv())
        until("lưới") { runCatching { grid() }.isSuccess }
        client.inject(c.id, "sẵn sàng")
        sees("sẵn sàng")
        // Each key is scrolled into view before the click, since the key row can extend past the
        // visible area.
        compose.onNodeWithText("^C").performScrollTo().performClick()
        compose.onNodeWithText("Y").performScrollTo().performClick()
        compose.onNodeWithText("Esc").performScrollTo().performClick()
        sees("^Cyes")
        compose.onNodeWithContentDescription("Gõ thẳng vào terminal").performClick()
        // Takes the grid's InputConnection as an IME would once direct typing is on, and commits
        // text through it on the UI thread.
        val ic = grid().onCreateInputConnection(EditorInfo())
        compose.runOnUiThread { ic.commitText("ls -la", 1) }
        sees("^[ls -la")
    }

    @Test
    fun theFollowKeyTurnsFollowingOffAndBackOn() {
        open(conv())
        // The key's description carries its state. Clicking "bật" should clear followBottom, and
        // the description then reads "tắt".
        until("phím cuộn đáy") { runCatching { compose.onNodeWithContentDescription("Cuộn đáy: bật").performClick() }.isSuccess }
        until("tắt") { !grid().followBottom }
        compose.onNodeWithContentDescription("Cuộn đáy: tắt").performClick()
        until("bật") { grid().followBottom }
    }

    @Test
    fun aLinkInTheOutputOpensOutsideTheApp() {
        val c = open(conv())
        until("lưới") { runCatching { grid() }.isSuccess }
        client.inject(c.id, "https://ags.example/x")
        sees("https://ags.example/x")
        tapFirstRow()
        // nextStartedActivity holds the intent the tap fired; its data must be the injected URL.
        val started = shadowOf(app).nextStartedActivity
        assertEquals("https://ags.example/x", started?.dataString)
    }

    /** Row 0 holds what was injected first; cells are 1 px here, so x = left pad + 3 lands inside it. */
    private fun tapFirstRow() {
        val g = grid()
        val t = SystemClock.uptimeMillis()
        compose.runOnUiThread {
            // DOWN and UP 50 ms apart, well under the long-press timeout, so the grid takes a tap
            // rather than opening the copy sheet.
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.hPadPx() + 3, 0.5f, 0))
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, g.hPadPx() + 3, 0.5f, 0))
        }
    }

    @Test
    fun aFilePathInTheOutputOpensInTheViewer() {
        host.files["/home/ags/ghi-chu.md"] = "# Ghi chú".toByteArray()
        val c = open(conv())
        until("lưới") { runCatching { grid() }.isSuccess }
        client.inject(c.id, "/home/ags/ghi-chu.md")
        sees("/home/ags/ghi-chu.md")
        tapFirstRow()
        // The viewer keys a host file by its path with a "remote:" prefix.
        until("trình xem") { ViewerCenter.tabs.any { it.key == "remote:/home/ags/ghi-chu.md" } }
    }

    @Test
    fun aPathTappedOpensTheViewerAndAFormThereIsSentIntoTheChat() {
        host.files["/home/ags/ghi-chu.txt"] = "họp lúc 9 giờ".toByteArray()
        host.files["/home/ags/dang-ky.jsonf"] = """{"title":"Đăng ký","fields":[{"name":"ten","label":"Tên","type":"text"}]}""".toByteArray()
        val c = fromPanel()
        // Queues a "view" item titled "Form đăng ký" for this conversation on the account, so the
        // viewer's file list also holds the form once a file is tapped.
        s.account.uiqueue += JSONObject().put("id", 1).put("kind", "view").put("conv", "${c.id}").put("created_at", 1.0).put("seen_at", 0)
            .put("args", JSONObject().put("path", "/home/ags/dang-ky.jsonf").put("title", "Form đăng ký"))
        client.inject(c.id, "/home/ags/ghi-chu.txt")
        sees("/home/ags/ghi-chu.txt")
        tapFirstRow()
        until("chữ của tệp") { exists("họp lúc 9 giờ") }
        compose.onNodeWithContentDescription("Danh sách tệp").performClick()
        until("form trong danh sách") { exists("Form đăng ký") }
        compose.onNodeWithText("Form đăng ký").performClick()
        until("nút Gửi của form") { exists("Gửi") }
        compose.onNodeWithText("Gửi").performClick()
        // Matches the prompt the host received against the exact text JsonfLogic.sendText builds
        // for the form's path.
        until("gửi vào chat") { host.prompts.any { it.getString("prompt") == JsonfLogic.sendText("/home/ags/dang-ky.jsonf") } }
    }

    @Test
    fun theHostsViewShowBringsTheQueuedFileIntoTheViewerAndViewHideClosesIt() {
        host.files["/home/ags/bao-cao.txt"] = "xong 3 việc tuần này".toByteArray()
        val c = fromPanel()
        s.account.uiqueue += JSONObject().put("id", 2).put("kind", "view").put("conv", "${c.id}").put("created_at", 2.0).put("seen_at", 0)
            .put("args", JSONObject().put("path", "/home/ags/bao-cao.txt"))
        // viewOpen and viewClose are issued only after PtyPool reports synced for this session and
        // target.
        until("kênh sự kiện") { PtyPool.get(app, session, target).synced.value }
        client.viewOpen(c.id, "/home/ags/bao-cao.txt")
        until("chữ của tệp") { exists("xong 3 việc tuần này") }
        client.viewClose(c.id)
        until("đóng viewer") { !exists("xong 3 việc tuần này") }
    }

    @Test
    fun aSwipeOpensTheSidePanelAndANoteFromAPageIsSavedThere() {
        fromPanel()
        // A left swipe over the root reveals the side panel.
        compose.onRoot().performTouchInput { swipeLeft() }
        until("khay ghi chú") { exists("Ghi chú") }
        AgsGhiChuBus.emit("Ghi chú từ trang học")
        until("ghi chú tới tài khoản") { s.account.notes.any { it.getString("text") == "Ghi chú từ trang học" } }
    }

    @Test
    fun aPromptAcceptedStartsTheVoiceUpdatePollOfItsChat() {
        AIConsent.set(app, true)
        val c = fromPanel()
        // The host numbers prompts from 1; the update that ends the first one is waiting for the poll.
        host.voiceUpdates += JSONObject().put("id", 1).put("prompt_id", 1).put("conv_id", c.id).put("kind", "done").put("text", "Đã chạy xong bộ thử.")
        type("chạy bộ thử")
        // Send is retried until the host has received a prompt.
        until("gửi") { send(); host.prompts.isNotEmpty() }
        compose.waitFor { ReplySpeaker.get(app).history().any { it.id == 1 && it.text == "Đã chạy xong bộ thử." } }
    }

    @Test
    fun anUnknownSlashCommandShowsTheHostsBanner() {
        live()
        // An unknown slash command is sent as it is; the banner text comes back from the host.
        type("/khong-co")
        send()
        until("banner") { exists("Máy này không có lệnh /khong-co") }
    }

    /** Puts "ghi-chu.txt" in the Inbox and attaches it from the attach button's long press. */
    private fun attachFromInbox() {
        AgsInbox.ensure(app)
        AgsInbox.importBytes("ghi-chu.txt", "nội dung".toByteArray())
        // A long press on the attach button opens the Inbox sheet; "Đính kèm (1)" confirms the one
        // selected file.
        compose.onNodeWithContentDescription("Đính kèm").performTouchInput { longClick() }
        until("bảng Inbox") { exists("ghi-chu.txt") }
        compose.onNodeWithText("ghi-chu.txt").performClick()
        compose.onNodeWithText("Đính kèm (1)").performClick()
    }

    @Test
    fun aFileFromTheInboxIsUploadedAndItsPathGoesIntoThePrompt() {
        val c = live()
        attachFromInbox()
        // Waits for both the host's copy under this conversation and the composer's "[Đã upload"
        // line.
        until("tải xong") { host.uploads[c.id]?.get("ghi-chu.txt") != null && exists("[Đã upload", sub = true) }
        assertEquals("nội dung", String(host.uploads.getValue(c.id).getValue("ghi-chu.txt")))
    }

    @Test
    fun theDraftIsKeptWhenTheChatIsLeftAndSavedInTheSosJournal() {
        live()
        type("bản nháp dài chưa gửi đi")
        // Typing alone must put the draft into the SOS journal, which is searched among the
        // entries ds(0, 10) returns.
        until("sổ SOS") { SosDB.shared(app).ds(0, 10).any { it.text == "bản nháp dài chưa gửi đi" } }
        shown.value = false
        // Lets the removal apply before ChatScreen is composed again, so the draft must come back
        // from storage and not from live state.
        compose.waitForIdle()
        shown.value = true
        until("nháp") { exists("bản nháp dài chưa gửi đi") }
    }

    @Test
    fun askModeWrapsThePromptWithThePluginsPrefix() {
        // With "ask-mode" among the host's plugins, the "Hỏi" button appears, and the sent prompt
        // gains its prefix.
        host.plugins += "ask-mode"
        live()
        type("kiểm tra")
        until("nút Hỏi") { runCatching { compose.onNodeWithContentDescription("Hỏi").performClick() }.isSuccess }
        send()
        sees("[Hỏi trước khi làm] kiểm tra")
    }

    @Test
    fun mentioningAnotherChatInsertsItsTag() {
        val other = client.createConv(client.createProject("web").id, "claude", "Trang chủ", true)
        live()
        type("xem @")
        until("bảng tag") { exists("Trang chủ") }
        compose.onNodeWithText("Trang chủ").performClick()
        // The mention becomes a tag with the other chat's id and title plus a trailing space. For
        // id 5, the composer would read "xem {{ Conv @5 (Trang chủ) }} ".
        until("tag") { exists("xem {{ Conv @${other.id} (Trang chủ) }} ") }
    }

    @Test
    fun theSwitcherListsRunningChatsAndOpensTheOnePicked() {
        val c = live()
        // A second running chat in the same project, which the switcher should list.
        val other = client.createConv(c.projectID!!, "claude", "Chat thứ hai", true)
        compose.onNodeWithContentDescription("Đổi cuộc chat").performClick()
        until("chat khác") { exists("Chat thứ hai") }
        compose.onNodeWithText("Chat thứ hai").performClick()
        until("đổi") { switched?.id == other.id }
    }

    @Test
    fun renamingTheChatSavesTheTitleOnTheHost() {
        // The rename dialog's text field never lets Compose idle under Robolectric, so the dialog's save runs directly.
        val c = conv()
        val toast = mutableStateOf<String?>(null)
        // Calls the dialog's save directly inside runBlocking; toast is supplied but not checked.
        runBlocking { renameChatConversation(false, app, session, target, c, "Sửa lỗi đăng nhập", { renamed = it }, toast) }
        assertEquals("Sửa lỗi đăng nhập", renamed)
        // The title is read back from the host, so this checks the saved value as well as the
        // callback.
        assertEquals("Sửa lỗi đăng nhập", client.conversationInfo(c.id).getString("title"))
    }

    @Test
    fun theRamBarShowsTheHostsMemoryUse() {
        live()
        // Any node containing "%" counts as the memory reading.
        until("RAM") { compose.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theRelayIsTurnedOnFromTheHeader() {
        live()
        // The unmerged tree exposes the switch as its own node beside the "Remote relay" text.
        val power = compose.onNode(isToggleable() and hasAnySibling(hasText("Remote relay")), useUnmergedTree = true)
        // Under Robolectric the sheet's first read can land while its dialog is still composing its window, and the
        // dialog then never redraws it; the sheet is closed and opened again, as a user would.
        val read = { runCatching { power.assertIsEnabled() }.isSuccess }
        // Each attempt closes the sheet with "Xong" if it is open, opens it again and gives the
        // switch 3 s to become enabled.
        until("relay") {
            if (exists("Xong")) compose.onNodeWithText("Xong").performClick()
            compose.onNodeWithContentDescription("Remote relay: đang tắt").performClick()
            runCatching { compose.waitUntil(3_000) { read() } }.isSuccess
        }
        power.performClick()
        until("relay bật") { exists("Đã nối — các agent khác gửi việc vào máy này được") }
    }

    @Test
    fun collaboratorsAreAddedToRemoteAccess() {
        // The chat screen shows this tab in a dialog, whose text field never lets Compose idle under Robolectric.
        val c = conv()
        host.users += JSONObject().put("id", "u7").put("name", "Lan").put("email", "lan@ags.example")
        var on = false
        // CollabTab is composed on its own; onState records the toggle's reported state.
        compose.setContent { AgsTheme { CollabTab(session, target, c.id, false, onState = { on = it }, onToast = {}) } }
        until("đã đọc") { runCatching { compose.onNode(isToggleable()).assertIsEnabled() }.isSuccess }
        compose.onNode(isToggleable()).performClick()
        // Requires both the callback and the host's remote-inject state to show access turned on.
        until("bật") { on && client.remoteInject(c.id).enabled }
        compose.onNode(hasSetTextAction()).performTextInput("lan")
        until("tìm thấy") { exists("lan@ags.example", sub = true) }
        compose.onNodeWithText("lan@ags.example", substring = true).performClick()
        // The collaborator list must be exactly the added user's id.
        until("thêm") { client.remoteInject(c.id).collab == listOf("u7") }
    }

    /** Sends a prompt, saves it to AGSMem and opens the knowledge tree, which shows its branch "Chung". */
    private fun openKnowledgeTree() {
        live()
        type("nhớ điều này")
        send()
        sees("nhớ điều này")
        // Waits for the prompt count "1" before saving to memory.
        until("đếm") { exists("1") }
        compose.onNodeWithContentDescription("Lưu vào bộ nhớ").performClick()
        compose.onNodeWithContentDescription("Cây tri thức").performClick()
        until("nhánh") { exists("Chung") }
    }

    @Test
    fun agsMemCountsPromptsAndDistillsThemIntoTheKnowledgeTree() {
        openKnowledgeTree()
    }

    @Test
    fun backFromABranchesDetailReturnsToTheKnowledgeTree() {
        openKnowledgeTree()
        compose.onNodeWithText("Chung").performClick()
        until("chi tiết") { compose.onAllNodesWithContentDescription("Quay lại").fetchSemanticsNodes().isNotEmpty() }
        // Presses back on the latest dialog, the branch detail; the tree's "Xong" showing again
        // proves it returned there.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        until("cây") { exists("Xong") }
    }

    @Test
    fun agsFreeIsTurnedOnFromItsChip() {
        live()
        until("chip FREE") { compose.onAllNodesWithTag("nut-gat-ags-free").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nut-gat-ags-free").performClick()
        // The chip's effect is checked by the model name it puts on screen.
        until("model") { exists("gpt-oss-20b", sub = true) }
    }

    @Test
    fun donTuyenIsTurnedOnFromItsChip() {
        live()
        until("chip Đơn tuyến") { compose.onAllNodesWithTag("nut-gat-don-tuyen").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nut-gat-don-tuyen").performClick()
        // The toggleable child inside the tagged chip must report on.
        until("bật") { runCatching { compose.onNodeWithTag("nut-gat-don-tuyen").onChildren().filterToOne(isToggleable()).assertIsOn() }.isSuccess }
    }

    @Test
    fun theAppStoreListsTheHostsApps() {
        host.plugins += "xom"
        live()
        compose.onAllNodesWithContentDescription("Chợ ứng dụng").onFirst().performClick()
        until("app") { exists("xom") }
    }

    @Test
    fun theGearOpensTheConversationSettings() {
        val c = live()
        compose.onNodeWithContentDescription("Cài đặt cuộc chat").performClick()
        // The gear must set GearCenter to a Conv item for this chat; any other item kind fails the
        // cast.
        assertEquals(c.id, (GearCenter.item.value as GearItem.Conv).id)
    }

    @Test
    fun theMicOpensTheDrivingScreen() {
        live()
        compose.onAllNodes(hasSetTextAction()).onFirst().performClick()
        until("nút mic") { runCatching { compose.onNodeWithContentDescription("Giọng nói").performClick() }.isSuccess }
        until("màn lái xe") { exists("Lái xe") }
    }

    /** A finger drawn down the terminal from near its top to [toY]. */
    private fun dragTerminalDown(toY: Float) {
        val g = grid()
        val t = SystemClock.uptimeMillis()
        compose.runOnUiThread {
            // DOWN at y 50, MOVE to toY, then UP, 50 ms apart at a fixed x.
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 50f, 0))
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20f, toY, 0))
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20f, toY, 0))
        }
    }

    @Test
    fun draggingTheTerminalDownBringsBackTheHistoryThatScrolledOff() {
        val c = live()
        // Forty lines push the marker "sẵn sàng" off the visible rows, which the next assertion
        // confirms before any drag.
        client.inject(c.id, (1..40).joinToString("\n") { "dòng $it" })
        sees("dòng 40")
        assertFalse("sẵn sàng" in screenText())
        // Drags are repeated until the marker comes back into the copied text.
        until("lịch sử") {
            dragTerminalDown(250f)
            "sẵn sàng" in screenText()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grid measures its rows, so a shorter view leaves some of them below it
    fun theTerminalKeepsItsNewestRowsInViewWhenItGetsShorter() {
        live()
        val g = grid()
        // On the UI thread, records isAtBottom, lays the grid out only 40 px tall, then records it
        // again; both readings must be true.
        val (before, after) = compose.runOnUiThread {
            val b = g.isAtBottom()
            g.layout(g.left, g.top, g.right, g.top + 40)
            b to g.isAtBottom()
        }
        assertTrue(before)
        assertTrue(after)
    }

    @Test
    fun theGominalEngineDrawsTheHostsFrames() {
        host.gominal = true
        val c = open(conv())
        until("khung gominal") { runCatching { compose.onNodeWithContentDescription("Khung dài Gominal").assertIsDisplayed() }.isSuccess }
        client.inject(c.id, "khung dài")
        // Finds a drawn line whose cells' t values join to the injected text.
        until("vẽ") { find(GominalLongCanvasView::class.java)!!.controller.k.lines.any { l -> l.joinToString("") { it.t } == "khung dài" } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grid measures its cells, so the phone's size can be worked out
    fun savingTheSizerFitsTheTerminalAndPinsItsSize() {
        val c = live()
        compose.onNodeWithContentDescription("Chỉnh khổ màn hình và vẽ lại").performClick()
        compose.onNodeWithText("Lưu cấu hình").performClick()
        // Saving the sizer must record a pin for this chat on the host.
        until("ghim") { host.pins[c.id] != null }
        compose.onNodeWithContentDescription("Chỉnh khổ màn hình và vẽ lại").performClick()
        until("đã ghim") { exists("Cỡ chữ terminal · đã ghim cỡ") }
        // The pinned column count must match the grid's columns.
        assertEquals(host.pins.getValue(c.id).getInt("cols"), grid().cols)
    }

    @Test
    fun removingAnAttachmentTakesItsLineOutOfThePrompt() {
        AIConsent.set(app, true)
        val c = fromPanel()
        attachFromInbox()
        until("tải xong") { exists("[Đã upload", sub = true) }
        compose.onNodeWithContentDescription("Bỏ tệp").performClick()
        // Removal must clear both the composer's upload line and this chat's uploads on the host,
        // which may be null or empty.
        until("bỏ") { !exists("[Đã upload", sub = true) && host.uploads[c.id].isNullOrEmpty() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the grid measures its rows, so its output can be scrolled off the bottom
    fun theBottomChipHidesOnceTapped() {
        val c = fromPanel()
        until("lưới") { runCatching { grid() }.isSuccess }
        // Two hundred lines so that output runs past the bottom of the grid.
        client.inject(c.id, (1..200).joinToString("\n") { "dòng $it" })
        sees("dòng 200")
        val chip = { compose.onAllNodesWithContentDescription("Về đáy").fetchSemanticsNodes().isNotEmpty() }
        // The first drags bring back the history that scrolled off; a later one moves the view up from the bottom.
        until("chip Về đáy") {
            dragTerminalDown(500f)
            chip()
        }
        compose.onNodeWithContentDescription("Về đáy").performClick()
        until("chip ẩn") { !chip() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the canvas measures its rows, so a jump or a page moves it
    fun theGominalMenuPinsJumpsAndScrollsOnTheHost() {
        host.gominal = true
        AIConsent.set(app, true)
        val c = fromPanel()
        // Both lambdas look the canvas up again on every call rather than holding one instance.
        val g = { find(GominalLongCanvasView::class.java)!! }
        val drawn = { g().controller.k.lines.map { l -> l.joinToString("") { it.t } } }
        until("khung gominal") { runCatching { drawn().isNotEmpty() }.getOrDefault(false) }
        type("câu hỏi")
        // Send is retried until the sent text appears among the drawn lines.
        until("gửi") { runCatching { send() }.isSuccess && "câu hỏi" in drawn() }
        // The agent's output, from a program that takes the mouse.
        client.inject(c.id, "\u001b[?1000h" + (1..80).joinToString("\n") { "dòng $it" })
        until("đầu ra") { "dòng 80" in drawn() }
        val menu = { compose.onNodeWithContentDescription("Chỉnh khổ màn hình và vẽ lại").performClick() }
        menu()
        compose.onNodeWithText("Ghim cỡ theo máy này").performClick()
        until("ghim") { host.pins[c.id] != null }
        menu()
        until("Bỏ ghim") { exists("Bỏ ghim") }
        compose.onNodeWithText("Bỏ ghim").performClick()
        until("bỏ ghim") { host.pins[c.id] == null }
        menu()
        compose.onNodeWithText("Prompt trước").performClick()
        // The jump must make dinhAbs equal the index of the line holding the sent prompt.
        until("nhảy") { g().dinhAbs() == drawn().indexOf("câu hỏi") }
        compose.onNodeWithText("Trang lên").performClick()
        // After a page up, cu must be set and the last output line must no longer be drawn.
        until("cuộn") { g().controller.k.cu && "dòng 80" !in drawn() }
    }
}
