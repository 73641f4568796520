package com.selvalio.ags.ui.agent

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Agent tab as the app shows it: a machine picked in its panel, a chat opened and reopened, the host update. */
@RunWith(RobolectricTestRunner::class)
class AgentTabTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val target = s.host.pointApp(s.app, "Máy nhà")
    private val client = HostClient(s.app, s.session(), target)

    @After fun stop() = s.close()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun chatShown() = compose.onAllNodes(hasContentDescription("Gửi")).fetchSemanticsNodes().isNotEmpty() &&
        !has("Vuốt phải hoặc vuốt trái để mở bảng")

    /** Scrolls the machine list to [text] once it has loaded, and taps it. */
    private fun open(text: String) {
        val list = compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("bảng chọn máy")))
        compose.waitFor { runCatching { list.performScrollToNode(hasText(text)) }.isSuccess }
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun opensAChatOnAMachinePickedInThePanelAndReopensItNextTime() {
        val p = client.createProject("Dự án A")
        val c = client.createConv(p.id, "claude", "Phiên A")
        val store = AgentServerStore(s.app).apply { select(null) }
        val session = s.session()
        var mount by mutableStateOf(0)
        compose.setContent { AgsTheme { key(mount) { AgentTab(session, store) } } }
        compose.onNodeWithTag("máy Máy nhà").performScrollTo().performClick()
        open("Dự án A")
        open("Phiên A")
        assertEquals(target, store.selected.value)
        compose.waitFor { chatShown() }
        assertEquals(c.id, LastConversation.load(s.app)?.convId)
        mount++
        compose.waitFor { chatShown() }
    }

    @Test
    fun updatesTheMachineFromTheRedBannerUnderTheProgressOverlay() {
        s.host.updates.put("host_latest", "1.1.0").put("host_update_available", true)
        val store = AgentServerStore(s.app)
        val session = s.session()
        compose.setContent { AgsTheme { AgentTab(session, store) } }
        compose.waitForText("Bấm để update. Cuộc chat sẽ dừng!")
        compose.onNodeWithText("Bấm để update. Cuộc chat sẽ dừng!").performClick()
        compose.waitForText("Đang cập nhật AGS v1.1.0")
        compose.waitFor { !has("Đang cập nhật AGS v1.1.0") && !has("Bấm để update. Cuộc chat sẽ dừng!") }
        assertEquals("1.1.0", s.host.updates.getString("host_version"))
    }
}
