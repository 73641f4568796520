/*
 * Compose tests, run through mainComposeRule, that drive AgentTab against s's host under the
 * machine name "Máy nhà", sometimes with GearHost composed after it so the settings sheets draw
 * over the tab. favouriteMachinesChat creates "Phiên A" in "Dự án A" and makes the machine a
 * favourite so the panel lists it, and openFromPanel opens that chat. Each test acts only through
 * the UI, by text, content description or tag, then polls with waitFor or waitForText. Results are
 * checked either in the UI or in the saved stores LastConversation and RecentChatsStore, and in
 * the host's recorded updates, prompts, modules and uploads.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.SharePending
import java.io.File
import com.selvalio.ags.data.MachineFav
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsTheme
import androidx.compose.ui.test.hasSetTextAction
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearHost
import androidx.compose.ui.test.onNodeWithContentDescription
import com.selvalio.ags.ui.personal.AIConsent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Agent tab as the app shows it (with the settings sheets that the root places over it): a chat opened from its
 *  panel and reopened, the host update, the lists after the sheets. */
@RunWith(RobolectricTestRunner::class)
class AgentTabTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    /**
     * start() returns the same object, so the chain leaves s started before target and client are
     * built from it.
     */
    private val s = AgentStandIns().start()
    private val target = s.host.pointApp(s.app, "Máy nhà")
    private val client = HostClient(s.app, s.session(), target)

    @After fun stop() = s.close()

    /**
     * Used for absence checks too, where an assert on a single node would fail as soon as the node
     * is missing.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** "Phiên A" in "Dự án A" on the machine, which is made a favourite so that the tab's panel lists it. */
    private fun favouriteMachinesChat() = client.createConv(client.createProject("Dự án A").id, "claude", "Phiên A")
        .also { MachineFav.toggle(s.app, target.machineKey, "Máy nhà", target) }

    private fun openFromPanel() = compose.openFromPanel("Dự án A", "Phiên A")

    @Test
    fun opensAChatFromThePanelAndReopensItNextTime() {
        val c = favouriteMachinesChat()
        val store = AgentServerStore(s.app)
        val session = s.session()
        // mount is a snapshot state used as the key, so incrementing it disposes AgentTab and
        // composes a fresh one, which then has to reopen the last chat by itself.
        var mount by mutableStateOf(0)
        compose.setContent { AgsTheme { key(mount) { AgentTab(session, store) } } }
        openFromPanel()
        // Opening a chat saves it as the last conversation before any remount happens.
        assertEquals(c.id, LastConversation.load(s.app)?.convId)
        mount++
        compose.waitFor { compose.chatShown() }
    }

    @Test
    fun updatesTheMachineFromTheRedBannerUnderTheProgressOverlay() {
        s.host.updates.put("host_latest", "1.1.0").put("host_update_available", true)
        val store = AgentServerStore(s.app)
        val session = s.session()
        compose.setContent { AgsTheme { AgentTab(session, store) } }
        compose.waitForText("Bấm để update. Cuộc chat sẽ dừng!")
        // The click starts the update; the progress text must appear first and then disappear
        // along with the banner.
        compose.onNodeWithText("Bấm để update. Cuộc chat sẽ dừng!").performClick()
        compose.waitForText("Đang cập nhật AGS v1.1.0")
        compose.waitFor { !has("Đang cập nhật AGS v1.1.0") && !has("Bấm để update. Cuộc chat sẽ dừng!") }
        // The host's reported version has moved to the one the banner offered.
        assertEquals("1.1.0", s.host.updates.getString("host_version"))
    }

    @Test
    fun aModuleUpdateFromItsRowGoesThrough() {
        // The module is listed at 1.0 with 1.1 available, which makes the tab show a one-module
        // update row.
        s.host.updates.put("plugins", JSONArray().put(JSONObject().put("id", "xom").put("name", "Xóm")
            .put("version", "1.0").put("latest", "1.1").put("update_available", true)))
        val store = AgentServerStore(s.app)
        val session = s.session()
        compose.setContent { AgsTheme { AgentTab(session, store) } }
        compose.waitForText("Có 1 module bản mới — bấm để cập nhật ngay")
        compose.onNodeWithText("Có 1 module bản mới — bấm để cập nhật ngay").performClick()
        compose.waitForText("Đã cập nhật: Xóm 1.1 — bấm để ẩn")
        // moduleCai records the ids the host was asked to update: only "xom", and only once.
        assertEquals(listOf("xom"), s.host.moduleCai)
    }

    @Test
    fun aDistillResultShowsAboveTheTabAndOpensItsRun() {
        // The consent flag is set before composition, so the tab reads it from the start.
        AIConsent.set(s.app, true)
        favouriteMachinesChat()
        val store = AgentServerStore(s.app)
        val session = s.session()
        compose.setContent { AgsTheme { AgentTab(session, store) } }
        openFromPanel()
        // The first node that accepts text input is taken as the chat composer.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("nhớ điều này")
        // Sending waits for the terminal to be live.
        compose.waitFor { compose.onNodeWithContentDescription("Gửi").performClick(); s.host.prompts.isNotEmpty() }
        compose.onNodeWithContentDescription("Lưu vào bộ nhớ").performClick()
        compose.waitForText("1 bản ghi / 1 nhánh")
        // "[xem]" opens the run, and the result row above the tab goes away.
        compose.onNodeWithText("[xem]").performClick()
        compose.waitForText("Nhánh Chung")
        assertFalse(has("1 bản ghi / 1 nhánh"))
    }

    /** The tab with the settings sheets over it, as AgsRoot places them, and its panel open on the machine's list. */
    private fun panelWithSettingsSheets() {
        favouriteMachinesChat()
        val store = AgentServerStore(s.app)
        val session = s.session()
        // GearHost is composed after AgentTab in the same content, so its sheets draw on top of
        // the tab.
        compose.setContent { AgsTheme { AgentTab(session, store); GearHost(session) {} } }
        // A right swipe on the root opens the side panel.
        compose.onRoot().performTouchInput { swipeRight() }
        compose.waitForText("Dự án A")
    }

    @Test
    fun theListFollowsRenamesAndDeletesMadeInTheSettingsSheets() {
        panelWithSettingsSheets()
        compose.onNodeWithText("Dự án A").performClick()
        compose.waitForText("Phiên A")
        // Only nodes under the "danh sách dự án" tag count, so the same text inside an open sheet
        // does not satisfy the checks.
        val inList = { t: String -> compose.onAllNodes(hasText(t) and hasAnyAncestor(hasTestTag("danh sách dự án"))).fetchSemanticsNodes().isNotEmpty() }

        // A long click on the chat row opens its menu; "Cấu hình" opens the chat's settings sheet.
        compose.onNodeWithText("Phiên A").performTouchInput { longClick() }
        compose.onNodeWithText("Cấu hình").performClick()
        compose.waitFor { has("Chế độ an toàn") }
        compose.onNode(hasTestTag("ô tên cuộc chat")).performTextReplacement("Phiên B")
        compose.onNode(hasTestTag("nút lưu cuộc chat")).performScrollTo().performClick()
        // The list must show the new name, and the old one must be gone, before the chat is
        // deleted.
        compose.waitFor { inList("Phiên B") && !inList("Phiên A") }
        compose.onNodeWithText("Xoá cuộc chat").performScrollTo().performClick()
        compose.onNodeWithText("Xoá").performClick()
        // After the delete, the project's list shows its empty-state text.
        compose.waitFor { inList("Chưa có cuộc chat") && !inList("Phiên B") }

        compose.onNodeWithContentDescription("Menu dự án").performClick()
        compose.onNodeWithText("Cấu hình").performClick()
        // The project sheet reports 0 chats, which confirms the deletion reached the project
        // before it is renamed.
        compose.waitForText("0 cuộc chat")
        compose.onNode(hasTestTag("ô tên dự án")).performTextReplacement("Dự án B")
        compose.onNode(hasTestTag("nút lưu dự án")).performScrollTo().performClick()
        compose.waitFor { inList("Dự án B") && !inList("Dự án A") }
        compose.onNodeWithText("Xoá dự án").performScrollTo().performClick()
        compose.onNodeWithText("Xoá").performClick()
        // Deleting the only project leaves the list's own empty-state text.
        compose.waitFor { inList("Chưa có dự án") }
    }

    /** "Phiên A" opened from the panel (so it sits in "Gần đây"), then deleted in the sheet that [openSheet] opens. */
    private fun openThenDelete(openSheet: () -> Unit) {
        favouriteMachinesChat()
        val session = s.session()
        compose.setContent { AgsTheme { AgentTab(session, AgentServerStore(s.app)); GearHost(session) {} } }
        openFromPanel()
        openSheet()
        compose.waitForText("Thông tin")
        compose.onNodeWithText("Cài đặt").performClick()
        compose.onNodeWithText("Xoá cuộc chat").performScrollTo().performClick()
        // After opening the chat, this helper uses the sheet's "Cài đặt" section to delete it,
        // then confirms with "Xoá".
        compose.onNodeWithText("Xoá").performClick()
    }

    @Test
    fun aChatDeletedInItsOwnSheetIsClosedAndLeavesTheRecentList() {
        openThenDelete { compose.onNodeWithContentDescription("Cài đặt cuộc chat").performClick() }
        // The open chat is closed with a notice once its own sheet deletes it.
        compose.waitForText("Cuộc chat vừa bị xoá")
        assertEquals(null, LastConversation.load(s.app))
        // Deleting also clears the saved last conversation and empties the recent list.
        assertEquals(emptyList<Any>(), RecentChatsStore(s.app).items.value)
    }

    @Test
    fun aChatWithTheSameNumberDeletedOnAnotherMachineLeavesTheOpenChatOpen() {
        val c = favouriteMachinesChat()
        compose.setContent { AgsTheme { AgentTab(s.session(), AgentServerStore(s.app)) } }
        openFromPanel()
        // Same conversation id, but a different machine key, so the open chat must be left alone.
        GearCenter.notifyConvDeleted(c.id, "máy-khác") // as that machine's settings sheet does
        // waitForIdle lets any reaction to the notice run before the checks that nothing changed.
        compose.waitForIdle()
        assertTrue(compose.chatShown())
        assertFalse(has("Cuộc chat vừa bị xoá"))
    }

    @Test
    fun aChatDeletedFromTheRecentListLeavesItAtOnce() {
        openThenDelete {
            compose.onRoot().performTouchInput { swipeRight() }
            compose.waitForText("Dự án A")
            compose.onNodeWithContentDescription("Gần đây").performClick()
            compose.onNodeWithContentDescription("Cấu hình Phiên A").performClick()
        }
        // The entry for the deleted chat disappears from the recent list without anything else
        // being needed.
        compose.waitFor { compose.onAllNodes(hasContentDescription("Cấu hình Phiên A")).fetchSemanticsNodes().isEmpty() }
        assertEquals(null, LastConversation.load(s.app))
    }

    @Test
    fun aSharePickedForTheChatLandsInItsComposer() {
        AIConsent.set(s.app, true)
        val c = favouriteMachinesChat()
        val session = s.session()
        compose.setContent { AgsTheme { AgentTab(session, AgentServerStore(s.app)) } }
        openFromPanel()
        // What the share dialogs do: text and two files offered, "Chat với Agent", this chat picked from the recent ones.
        SharePending.offer("Đoạn văn từ app khác", listOf("a.txt", "b.txt").map { Uri.fromFile(File(s.app.cacheDir, it).apply { writeText(it) }) })
        SharePending.chooseChat()
        SharePending.pick(RecentChatsStore(s.app).items.value.single { it.convId == c.id })
        // Reads the current text of the composer, the first editable node, from its EditableText
        // semantics.
        val composer = { compose.onAllNodes(hasSetTextAction()).onFirst().fetchSemanticsNode().config[SemanticsProperties.EditableText].text }
        // There should be one "[Đã upload " line for each of the two files.
        compose.waitFor { composer().lines().count { it.startsWith("[Đã upload ") } == 2 }
        assertTrue(composer().startsWith("Đoạn văn từ app khác\n"))
        // The host stores uploads by conversation id, so both file names must sit under this chat.
        assertEquals(setOf("a.txt", "b.txt"), s.host.uploads[c.id]?.keys)
    }

    @Test
    fun aPictureUploadedAsTheProjectsAvatarIsReadBackFromTheAccount() {
        panelWithSettingsSheets()
        compose.onNodeWithContentDescription("Menu dự án").performClick()
        compose.onNodeWithText("Cấu hình").performClick()
        compose.waitForText("Ảnh đại diện")
        // The button counts as loaded once "Tải ảnh lên" is present and enabled.
        val loaded = { compose.onAllNodes(hasText("Tải ảnh lên") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ảnh đại diện").performScrollTo().performClick()
        compose.waitFor(loaded)
        compose.onNodeWithText("Tải ảnh lên").performClick()
        // 256 bytes holding 0 through 255, written under the name anh.png.
        val picture = File(s.app.cacheDir, "anh.png").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        val activity = shadowOf(compose.activity)
        // Robolectric's activity shadow takes the picker intent that was started and answers it
        // with RESULT_OK and the picture's Uri, as a picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // "Bỏ avatar" appears once the upload has gone through.
        compose.waitForText("Bỏ avatar")
        // Opened again, the picker reads the icons and the avatars back from the account.
        compose.onNodeWithContentDescription("Đóng").performClick()
        compose.onNodeWithText("Ảnh đại diện").performScrollTo().performClick()
        compose.waitFor(loaded)
        // Once reopened, the picker shows the uploaded avatar under its file name, read back from
        // the account.
        compose.onNodeWithContentDescription("anh.png").assertExists()
        compose.onNodeWithText("Bỏ avatar").assertExists()
    }
}
