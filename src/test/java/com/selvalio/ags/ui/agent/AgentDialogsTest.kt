/*
 * Compose tests, run through mainComposeRule, for dialogs reached from the chat and agent screens.
 * Before each test, s is started, a target is pointed at its host, and a HostClient is built on
 * that target; each test then creates its own project and conversations through the client. The UI
 * is driven by tag or text, and the tests poll with waitFor and waitForText until the host,
 * HostClient or the UI objects show the saved result. The last test calls ConnectHelp.hint
 * directly, without any UI.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.ui.chat.ChatScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rescue dialog (from the chat's 🛟), the assigned-agent picker, the host's update banner and settings, connect help. */
@RunWith(RobolectricTestRunner::class)
class AgentDialogsTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns()
    private lateinit var target: ConvTarget
    private lateinit var client: HostClient

    /**
     * The order matters: s must be started before its host can be pointed at, and the client needs
     * that target.
     */
    @Before fun start() {
        s.start()
        target = s.host.pointApp(s.app)
        client = HostClient(s.app, s.session(), target)
    }
    @After fun stop() = s.close()

    @Test
    fun rescueDialogFromTheChatsLifebuoyCreatesARescueChatFromAPastedKey() {
        val p = client.createProject("Dự án A")
        val chat = client.createConv(p.id, "claude", "Phiên A")
        var opened: AGSConversation? = null
        val session = s.session()
        // Only the last callback is used: it records the conversation the screen asks to open,
        // which the test awaits below.
        compose.setContent { ChatScreen(session, target, chat, p.id, p.name, false, {}, { _, _ -> }, {}, {}, { _, c, _ -> opened = c }) }
        // The click sits inside runCatching so that waitFor retries it until the lifebuoy button
        // has been composed.
        compose.waitFor { runCatching { compose.onNodeWithTag("nut-cuu-ho-don-tuyen").performClick() }.isSuccess }
        compose.onNodeWithTag("cuu-ho-chon-groq").performClick()
        compose.onNodeWithTag("cuu-ho-tiep").performClick()
        compose.waitForText("Mở https://console.groq.com/keys")
        compose.onNodeWithText("Tôi đã lấy xong → dán").performScrollTo().performClick()
        compose.waitForText("Dán khoá vào đây")
        compose.onNodeWithTag("cuu-ho-o-dan").performTextInput("gsk_thu")
        compose.onNodeWithTag("cuu-ho-xong").performScrollTo().performClick()
        compose.waitFor { opened != null }
        // The rescue chat is the one conversation in the project other than the original. Its
        // agent is "mam-x", its id matches the one opened, and it is already running on the host.
        val c = client.conversations(p.id).single { it.id != chat.id }
        assertEquals(c.id to "mam-x", opened!!.id to c.agentID)
        assertTrue(c.id in client.runningIds())
    }

    @Test
    fun assignedAgentIsPickedFromARunningChatOnAnOnlineMachine() {
        // The host is registered in the account under "may-1"; that key appears in the row tag
        // "hang-chon-may-1-<conv id>".
        s.account.hosts["may-1"] = s.host
        val p = client.createProject("Video")
        val c = client.createConv(p.id, "claude", "Biên tập")
        val g = AgsChonChatAgent(s.app)
        val session = s.session()
        compose.setContent { AgsChonChatAgentRow(g, session, "video-1", "gan", { "" }, {}) }
        compose.waitForText("Chọn agent phụ trách")
        compose.onNodeWithTag("gan-row").performClick()
        compose.waitFor { runCatching { compose.onNodeWithTag("hang-chon-may-1-${c.id}").performClick() }.isSuccess }
        compose.waitFor { g.trang == AgsChonChatAgent.Trang.Chay }
        assertEquals(c.id, g.gan?.conv)
        // A fresh AgsChonChatAgent calls nap("video-1") to read the choice back, which shows it
        // was saved under that key.
        val again = AgsChonChatAgent(s.app).also { it.nap("video-1") }
        assertEquals("may-1" to c.id, again.gan?.may to again.gan?.conv)
    }

    @Test
    fun hostUpdateBannerShowsANewVersionAndTheAutoUpdateSettingsAreSaved() {
        // The host reports version 1.1.0 as available, which the banner then shows.
        s.host.updates.put("host_latest", "1.1.0").put("host_update_available", true)
        val session = s.session()
        // settings is a snapshot state, so setting it to true after the banner appears recomposes
        // the column and adds the settings view for the machine that HostUpdateCenter holds.
        var settings by mutableStateOf(false)
        compose.setContent {
            Column {
                HostUpdateBanner(session, target)
                if (settings) HostUpdateCenter.mayCauHinh()?.let { CauHinhCapNhatView(it.session, it.target, it.info) }
            }
        }
        compose.waitForText("Bấm để update. Cuộc chat sẽ dừng!")
        settings = true
        assertEquals(target, HostUpdateCenter.mayCauHinh()?.target)
        compose.onNodeWithText("Tự cập nhật vào giờ hẹn").performClick()
        compose.onNodeWithText("Lưu").performClick()
        // Two waits: the first for the host to store "ranh", the second for HostUpdateCenter's
        // copy of the info to show it too.
        compose.waitFor { s.host.updates.optString("che_do") == "ranh" }
        compose.waitFor { HostUpdateCenter.info(target)?.cheDo == "ranh" }
    }

    @Test
    fun connectHelpExplainsAnUnreachableWifiMachine() {
        val session = s.session()
        val lan = ConvTarget.Direct("http://192.168.1.20:8765", "Máy nhà")
        // A private LAN address with nothing serving there yields a hint that names the machine
        // and its IP, with remote left null.
        val hint = runBlocking { ConnectHelp.hint(s.app, session, lan) }!!
        assertTrue(hint.text, hint.text.startsWith("Không kết nối được máy Máy nhà (192.168.1.20)."))
        assertNull(hint.remote)
        // The reachable host's own target gets no hint at all.
        assertNull(runBlocking { ConnectHelp.hint(s.app, session, target) })
    }
}
