/*
 * Drives HomeListScreen against the host and account servers started for each test, seeding
 * projects and conversations through a HostClient aimed at the same ConvTarget and checking
 * results both on screen and back on the host. Each test seeds first, then calls show(), then
 * waits with waitFor or waitForText, since the screen loads over the network before any node can
 * be tapped. The open callback appends to `opened`, so `opened.single()` proves exactly one
 * conversation was opened. Setup order matters: the servers start before pointApp returns the
 * target, and the target exists before the client is built.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvSortMode
import com.selvalio.ags.data.ConvSortModeStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearItem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A machine's projects and conversations in the home list, against the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeListScreenTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns()
    private lateinit var target: ConvTarget
    private lateinit var client: HostClient
    /**
     * Filled only by the open callback in show(); single() on it fails if nothing or more than one
     * conversation was opened.
     */
    private val opened = mutableListOf<AGSConversation>()

    @Before fun start() {
        s.start()
        target = s.host.pointApp(s.app)
        // The client gets its own freshly signed-in session; the screen gets another one from
        // show().
        client = HostClient(s.app, s.session(), target)
    }
    /**
     * close() stops the PtyPool and both servers, so no host state carries into the next test.
     */
    @After fun stop() = s.close()

    private fun show() = compose.setContent {
        // The open callback keeps only its second argument, the conversation; every other argument
        // is a fixed value that no test here varies.
        HomeListScreen(s.session(), target, {}, false, { _, c, _ -> opened += c }, true, false, null, null, 0, {})
    }

    @Test
    fun listsProjectsWithTheirConversationsRunningStateAndRemembersTheOpenedOneInRecents() {
        val p = client.createProject("Dự án A")
        // Created with the default start, so it runs; the next one passes start = false and stays
        // stopped.
        client.createConv(p.id, "claude", "Phiên chạy")
        val stopped = client.createConv(p.id, "claude", "Phiên dừng", start = false)
        show()
        compose.waitForText("Dự án A")
        compose.onNodeWithText("Dự án A").performClick()
        compose.waitForText("Phiên dừng")
        // assertExists throws until the running state has loaded, so runCatching turns it into a
        // retryable check; the running row offers a stop control and the stopped row a run
        // control.
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Dừng Phiên chạy").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Chạy Phiên dừng").assertExists()
        // The rows may still re-sort by running state: the tap goes to the row itself, not to its place.
        compose.onNodeWithText("Phiên dừng").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(stopped.id, opened.single().id)
        // Opening a chat puts it first in RecentChatsStore.
        assertEquals(stopped.id, RecentChatsStore(s.app).items.value.first().convId)
    }

    @Test
    fun createsAProjectAndAConversationWithTheChosenAgent() {
        show()
        // Waiting for the empty-list text makes sure the first load has finished before the add
        // button is tapped.
        compose.waitForText("Chưa có dự án")
        compose.onNodeWithText("Dự án").performClick()
        // hasSetTextAction matches the dialog's only text field; onNode would fail if two fields
        // were on screen.
        compose.onNode(hasSetTextAction()).performTextInput("Web")
        compose.onNodeWithText("Tạo dự án").performClick()
        compose.waitForText("Dự án Web")
        // The host stores the name as typed, while the list shows it as "Dự án Web".
        assertEquals(listOf("Web"), client.projects().map { it.name })
        compose.onNodeWithContentDescription("Thêm nhanh").performClick()
        compose.onNodeWithText("Thêm cuộc chat").performClick()
        // No agent is picked by hand; waiting for "claude" only makes sure the agent list has
        // loaded, and the assertion below expects that agent.
        compose.waitForText("claude")
        compose.onNode(hasSetTextAction()).performTextInput("Viết API")
        compose.onNodeWithText("Tạo cuộc chat").performClick()
        compose.waitFor { opened.isNotEmpty() }
        val c = client.conversations(client.projects().single().id).single()
        assertEquals("Viết API" to "claude", c.title to c.agentID)
        assertEquals(c.id, opened.single().id)
    }

    @Test
    fun stopsStartsRenamesAndDeletesAConversation() {
        val p = client.createProject("Dự án A")
        val c = client.createConv(p.id, "claude", "Phiên A")
        show()
        compose.waitForText("Dự án A")
        compose.onNodeWithText("Dự án A").performClick()
        // The click is retried inside runCatching until the stop control exists, then the host's
        // runningIds confirms the conversation really stopped.
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Dừng Phiên A").performClick() }.isSuccess }
        compose.waitFor { c.id !in client.runningIds() }
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Chạy Phiên A").performClick() }.isSuccess }
        compose.waitFor { c.id in client.runningIds() }
        // A long press opens the row's menu with rename and delete.
        compose.onNodeWithText("Phiên A").performTouchInput { longClick() }
        compose.onNodeWithText("Đổi tên").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Phiên B")
        compose.onNodeWithText("Lưu").performClick()
        compose.waitFor { client.conversations(p.id).single().title == "Phiên B" }
        // Waits for the rename dialog's text field to go away before the next long press, so the
        // menu opens on the renamed row.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Phiên B").performTouchInput { longClick() }
        // Clicked twice: first the menu item, then the confirm button with the same text.
        compose.onNodeWithText("Xoá").performClick()
        compose.onNodeWithText("Xoá").performClick()
        compose.waitFor { client.conversations(p.id).isEmpty() }
    }

    @Test
    fun projectMenuSortsOpensSettingsAndSearchesTheProjectsConversations() {
        val p = client.createProject("Dự án A")
        client.createConv(p.id, "claude", "Sửa lỗi đăng nhập")
        client.createConv(p.id, "claude", "Viết tài liệu")
        show()
        compose.waitForText("Dự án A")
        compose.onNodeWithText("Dự án A").performClick()
        compose.waitForText("Viết tài liệu")
        compose.onNodeWithContentDescription("Menu dự án").performClick()
        compose.onNodeWithText("Sắp xếp").performClick()
        compose.onNodeWithText("Theo vị trí").performClick()
        // The sort mode is stored per machine and project, under the client's cache key joined
        // with the project id by a dot.
        assertEquals(ConvSortMode.position, ConvSortModeStore.get(s.app, "${client.cacheKey}.${p.id}"))
        compose.onNodeWithContentDescription("Menu dự án").performClick()
        compose.onNodeWithText("Cấu hình").performClick()
        // GearCenter.item holds the settings item that was opened; close() clears it before the
        // next menu action.
        assertEquals(p.id, (GearCenter.item.value as GearItem.Project).project.id)
        GearCenter.close()
        compose.onNodeWithContentDescription("Menu dự án").performClick()
        compose.onNodeWithText("Tìm kiếm").performClick()
        // The query has no diacritics, yet the test expects it to match "Sửa lỗi đăng nhập" and
        // not "Viết tài liệu".
        compose.onNode(hasSetTextAction()).performTextInput("dang nhap")
        // Limits matches to nodes inside the search box, since the same titles also show in the
        // list behind it.
        val inSheet = hasAnyAncestor(hasTestTag("hộp Tìm trong dự án"))
        compose.onNode(hasText("Viết tài liệu") and inSheet).assertDoesNotExist()
        compose.onNode(hasText("Sửa lỗi đăng nhập") and inSheet).performClick()
        assertEquals("Sửa lỗi đăng nhập", opened.single().title)
    }

    @Test
    fun agsCodeBoardShowsTheTaskUnderItsPlanAndOpensItsReport() {
        val p = client.createProject("Dự án A")
        val plan = client.createConv(p.id, "claude", "Lên plan")
        // A task for this project whose `vai` object links `dp` to the plan conversation, so the
        // board places it under that plan.
        s.host.tasks += JSONObject().put("id", 7).put("project_id", p.id).put("slug", "dang-nhap").put("ten", "Đăng nhập")
            .put("muc_tieu", "Cho người dùng đăng nhập").put("hien_trang", "code").put("vai", JSONObject().put("dp", plan.id))
        // The report file sits in the project's folder and holds a heading whose id equals the
        // task's slug.
        s.host.files["/home/ags/Dự án A/bao-cao.html"] = "<h2 id=dang-nhap>Đăng nhập</h2>".toByteArray()
        show()
        compose.waitForText("Dự án A")
        compose.onNodeWithText("Dự án A").performClick()
        compose.waitForText("Đăng nhập")
        compose.onNodeWithText("Cho người dùng đăng nhập").performClick()
        compose.waitForText("Mở báo cáo")
        compose.onNodeWithText("Mở báo cáo").performClick()
        compose.waitFor { ViewerCenter.tabs.isNotEmpty() }
        val item = ViewerCenter.tabs.first()
        // The viewer tab's text must contain the file name followed by the slug as an anchor; the
        // tab's text doubles as the failure message.
        assertTrue(item.toString(), item.toString().contains("bao-cao.html#dang-nhap"))
        assertEquals(target, ViewerCenter.reportTarget)
        compose.onNodeWithText("bung").performClick()
        // Tapping "bung" writes a true `bung` flag on the host's task, after which the board shows
        // the task under "gom việc".
        compose.waitFor { s.host.tasks.single().optBoolean("bung") }
        compose.waitForText("gom việc: Đăng nhập")
    }
}
