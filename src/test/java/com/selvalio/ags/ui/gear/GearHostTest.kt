/*
 * Drives GearHost, which draws a settings sheet for whatever item GearCenter holds, against
 * AgentStandIns' host. start launches the host and renders GearHost with a collector for its
 * messages. The tests open an item with GearCenter.open, edit it through tagged fields and save,
 * then confirm through HostClient that the host changed. A deletion is confirmed by the host's
 * list going empty and GearCenter.item returning to null. stop closes GearCenter so that no open
 * item carries into the next test.
 */
package com.selvalio.ags.ui.gear

import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.agent.AgentStandIns
import com.selvalio.ags.ui.agent.waitFor
import com.selvalio.ags.ui.agent.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation and project settings sheets that GearHost draws for GearCenter's item. */
@RunWith(RobolectricTestRunner::class)
class GearHostTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    /**
     * It is not started here. start() starts it before each test so that target and client can be
     * built from it.
     */
    private val s = AgentStandIns()
    private lateinit var target: ConvTarget
    private lateinit var client: HostClient
    /**
     * Collects every message GearHost reports, so a test can check the last one.
     */
    private val toasts = mutableListOf<String>()

    @Before fun start() {
        s.start()
        target = s.host.pointApp(s.app)
        client = HostClient(s.app, s.session(), target)
        val session = s.session()
        compose.setContent { GearHost(session) { toasts += it } }
    }
    @After fun stop() { GearCenter.close(); s.close() }

    @Test
    fun conversationSheetRenamesTurnsOnSafeModeAndDeletes() {
        val p = client.createProject("Dự án A")
        val c = client.createConv(p.id, "claude", "Phiên A")
        val item = GearItem.Conv(c.id, c.title, c.agentID, p.id, target)
        // Under Robolectric the sheet's first read can land while its dialog is still composing its window, and the
        // dialog then never redraws it (as in ChatScreenTest's relay test); the sheet is closed and opened again.
        compose.waitFor {
            // Each attempt closes any open sheet, lets Compose settle and then reopens the item.
            // waitFor repeats the attempts until a 5 s wait sees the sheet's text.
            GearCenter.close(); compose.waitForIdle(); GearCenter.open(item)
            runCatching { compose.waitUntil(5_000) { compose.onAllNodes(hasText("Chế độ an toàn")).fetchSemanticsNodes().isNotEmpty() } }.isSuccess
        }
        compose.onNode(hasTestTag("ô tên cuộc chat")).performTextReplacement("Phiên mới")
        compose.onNode(hasTestTag("công tắc Chế độ an toàn")).performClick()
        compose.onNode(hasTestTag("nút lưu cuộc chat")).performScrollTo().performClick()
        // Both the new title and safe mode must reach the host before the restart dialog is
        // awaited.
        compose.waitFor { client.conversations(p.id).single().title == "Phiên mới" && client.safeMode(c.id) }
        compose.waitForText("Khởi động lại phiên?")
        // Declines the restart offered after safe mode is turned on.
        compose.onNodeWithText("Để sau").performClick()
        compose.onNodeWithText("Xoá cuộc chat").performScrollTo().performClick()
        // The second tap confirms the deletion dialog.
        compose.onNodeWithText("Xoá").performClick()
        compose.waitFor { client.conversations(p.id).isEmpty() && GearCenter.item.value == null }
        assertEquals("Đã xoá cuộc chat", toasts.last())
    }

    @Test
    fun projectSheetRenamesAndDeletesTheProject() {
        val p = client.createProject("Dự án A")
        GearCenter.open(GearItem.Project(p, target))
        // The project has no conversations, so its sheet shows a count of 0 once it has loaded.
        compose.waitForText("0 cuộc chat")
        compose.onNode(hasTestTag("ô tên dự án")).performTextReplacement("Dự án B")
        compose.onNode(hasTestTag("công tắc Luật nén")).performScrollTo().performClick()
        compose.onNode(hasTestTag("nút lưu dự án")).performScrollTo().performClick()
        // affix("project", p.id).luatNen reads back the switch toggled above, together with the
        // rename.
        compose.waitFor { client.projects().single().name == "Dự án B" && client.affix("project", p.id).luatNen }
        compose.onNodeWithText("Xoá dự án").performScrollTo().performClick()
        compose.onNodeWithText("Xoá").performClick()
        compose.waitFor { client.projects().isEmpty() && GearCenter.item.value == null }
    }
}
