/*
 * Drives MachinePicker with an AgentServerStore, against the account and host servers. Assertions
 * read the store's selected and servers values, MachineFav and a counter bumped by the picked
 * callback. Each test calls s.start() itself, because one test swaps `s` for a password-gated host
 * before starting it; @After closes whichever `s` is current.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.selvalio.ags.data.AgentServer
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.MachineFav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Picking, adding, editing and removing machines in the machine picker, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MachinePickerTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    /**
     * A var so that the gate test can replace it; stop() then closes the replacement.
     */
    private var s = AgentStandIns()

    @After fun stop() = s.close()

    private fun show(store: AgentServerStore, onPicked: () -> Unit = {}) {
        val session = s.session()
        // Only the store and onPicked vary between tests; the other arguments are fixed.
        compose.setContent { MachinePicker(session, store, onPicked, false, "Thêm máy tính", {}, true) }
    }

    @Test
    fun picksACloudMachineAndFindsItOnTheSameWifi() {
        s.start()
        // Listing the host under "may-1" on the account makes it a cloud machine; the picker is
        // expected to show it twice under one tag, as cloud and as found on the local network.
        s.account.hosts["may-1"] = s.host
        val store = AgentServerStore(s.app)
        var picked = 0
        show(store) { picked++ }
        compose.waitFor { compose.onAllNodes(hasTestTag("máy may-1")).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasTestTag("máy may-1"))[0].performClick()
        // The first entry selects a Cloud target and fires onPicked once.
        assertEquals(ConvTarget.Cloud("may-1", "may-1"), store.selected.value)
        assertEquals(1, picked)
        compose.onAllNodes(hasTestTag("máy may-1"))[1].performClick()
        // The second entry selects a Direct target at the host's own URL.
        assertEquals(ConvTarget.Direct(s.host.url, "may-1", "may-1"), store.selected.value)
    }

    @Test
    fun addsEditsAndRemovesAServer() {
        s.start()
        val store = AgentServerStore(s.app)
        show(store)
        compose.onNodeWithText("Thêm máy chủ…").performScrollTo().performClick()
        compose.onNode(hasTestTag("ô tên máy chủ")).performTextInput("Máy nhà")
        compose.onNode(hasTestTag("ô địa chỉ máy chủ")).performTextInput(s.host.url.removePrefix("http://"))
        compose.onNodeWithText("Lưu").performClick()
        val added = store.servers.value.single { it.name == "Máy nhà" }
        assertEquals(s.host.url to AgentServer.Kind.direct, added.url to added.kind)
        // Tags follow the server's name, so after the rename the row is found by its new name.
        compose.onNodeWithTag("máy Máy nhà").performTouchInput { longClick() }
        compose.onNodeWithText("Sửa").performClick()
        compose.onNode(hasTestTag("ô tên máy chủ")).performTextReplacement("Máy văn phòng")
        compose.onNodeWithText("Lưu").performClick()
        assertEquals("Máy văn phòng", store.servers.value.single { it.id == added.id }.name)
        compose.onNodeWithTag("máy Máy văn phòng").performTouchInput { longClick() }
        compose.onNodeWithText("Xoá máy chủ").performClick()
        assertTrue(store.servers.value.none { it.id == added.id })
    }

    @Test
    fun opensAPasswordGatedServerAfterTheGateLogin() {
        // Builds a host behind a password gate and starts it.
        s = AgentStandIns("mat-khau").start()
        val store = AgentServerStore(s.app)
        // A gate-kind server is stored before show(), so the picker lists it at once.
        store.upsert(AgentServer("gated", "Cổng nhà", s.host.url, AgentServer.Kind.gate))
        show(store)
        compose.onNodeWithTag("máy Cổng nhà").performScrollTo().performClick()
        compose.waitForText("Đăng nhập cổng mật khẩu")
        // A wrong password first, which must bring up the error text before the right one replaces
        // it.
        compose.onNode(hasSetTextAction()).performTextInput("sai")
        compose.onNodeWithText("Lưu").performClick()
        compose.waitForText("Sai mật khẩu.")
        compose.onNode(hasSetTextAction()).performTextReplacement("mat-khau")
        compose.onNodeWithText("Lưu").performClick()
        // The gate target becomes selected only after a successful gate login.
        compose.waitFor { store.selected.value == ConvTarget.Gate(s.host.url, "Cổng nhà") }
    }

    @Test
    fun favouritesAMachineAndNamesItFromItsSettings() {
        s.start()
        s.account.hosts["may-1"] = s.host
        val store = AgentServerStore(s.app)
        show(store)
        // This hint shows while no machine is a favourite.
        compose.waitForText("Nhấn giữ một máy bên dưới › Cấu hình › bật Yêu thích")
        compose.waitFor { compose.onAllNodes(hasTestTag("máy may-1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag("máy may-1"))[0].performTouchInput { longClick() }
        compose.onNodeWithText("Cấu hình").performClick()
        compose.onNode(hasTestTag("công tắc Yêu thích")).performClick()
        // The switch writes the favourite at once, before the dialog is closed.
        assertTrue(MachineFav.isFav(s.app, "may-1"))
        compose.onNode(hasTestTag("ô tên máy")).performTextReplacement("Máy bàn")
        compose.onNodeWithText("Mở tab máy này").performClick()
        // The alias is saved under the machine's key when the tab is opened.
        compose.waitFor { MachineFav.aliases(s.app)["may-1"] == "Máy bàn" }
        // Both of the machine's entries, cloud and local, take the alias in their tags.
        compose.waitFor { compose.onAllNodes(hasTestTag("máy Máy bàn")).fetchSemanticsNodes().size == 2 }
    }
}
