/*
 * Exercises the Inbox tab end to end on AgsInbox, the app's file store. It covers imports by
 * picker, clipboard and recording, opening an item in the viewer, the row menu's rename, summary
 * and delete, and sharing. start installs the key store stub, resets ViewerCenter and empties the
 * store, so every test begins with an empty list. Pickers are answered by giving the launched
 * activity a result that holds a file Uri, and shares are read back from the next started
 * activity.
 */
package com.selvalio.ags.ui.inbox

import com.selvalio.ags.forgetFileProviderRoots
import com.selvalio.ags.mainComposeRule
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.data.ViewerCenter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStore

/** The Inbox tab over the app's own file store. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun start() {
        // ViewerCenter is initialised and its viewers are closed, so a viewer left open by an
        // earlier test cannot appear here.
        AndroidKeyStore.install(); ViewerCenter.init(app); ViewerCenter.closeAll()
        // The store keeps the first test's application, and its files, for the whole run.
        AgsInbox.init(app); AgsInbox.list().forEach { AgsInbox.delete(it) }
    }
    @After fun stop() {
        forgetFileProviderRoots()
    }

    /**
     * Tests seed the store before calling this, so the first composition already lists their
     * items.
     */
    private fun showTab() = compose.setContent { InboxTab(AGSSession(app), AgentServerStore(app), false) }

    /**
     * The text may match inside a longer node text. The helper polls for up to 5 s.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the add menu and then picks the entry by its label. Each entry starts its own import
     * path.
     */
    private fun add(entry: String) {
        compose.onNodeWithContentDescription("Thêm").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    /**
     * Answers the last activity started for a result with RESULT_OK and a file Uri, which is how
     * the tab receives a picked photo or file. It must follow the add call that launched the
     * picker.
     */
    private fun pickerAnswers(file: File) {
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun importsPhotosFilesAndTheClipboardIntoTheList() {
        showTab()
        compose.onNodeWithText("Inbox trống").assertExists()
        add("Dán")
        // The clipboard is still empty here, so pasting only reports InboxMenus.CLIP_EMPTY and
        // adds nothing.
        waitForText(InboxMenus.CLIP_EMPTY)

        add("Ảnh & video")
        pickerAnswers(File(app.cacheDir, "anh.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        waitForText("anh.png")
        add("Tệp")
        // 2048 bytes, so the row shows the size as 2 KB.
        pickerAnswers(File(app.cacheDir, "bao-cao.pdf").apply { writeBytes(ByteArray(2048)) })
        waitForText("bao-cao.pdf")
        compose.onNodeWithText("2 KB", substring = true).assertExists()
        // The plain text set here is saved as paste.txt. The last assertion reads its contents
        // back from the stored item's path.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "ghi nhớ"))
        add("Dán")
        waitForText("paste.txt")
        assertEquals("ghi nhớ", File(AgsInbox.list().single { it.name == "paste.txt" }.path).readText())
    }

    @Test
    fun aTappedItemOpensInTheViewer() {
        // Imported before showTab, so the first composition lists it.
        AgsInbox.importBytes("ghi-chu.txt", "dòng đầu tiên".toByteArray())
        showTab()
        compose.onNodeWithText("ghi-chu.txt").performClick()
        waitForText("dòng đầu tiên")
    }

    @Test
    fun theRowMenuRenamesSummarisesAndDeletes() {
        AgsInbox.importBytes("ghi-chu.txt", "một\n\nhai".toByteArray())
        showTab()
        compose.onNodeWithContentDescription("Thao tác").performClick()
        compose.onNodeWithText("Dịch lời").assertIsNotEnabled() // text has no speech
        compose.onNodeWithText("Đổi tên").performClick()
        // onNode needs exactly one editable node, the rename field.
        compose.onNode(hasSetTextAction()).performTextReplacement("buoi-hop.txt")
        // Several nodes carry this label, and the click action picks the confirm button.
        compose.onNode(hasText("Đổi tên") and hasClickAction()).performClick()
        waitForText("buoi-hop.txt")

        compose.onNodeWithContentDescription("Thao tác").performClick()
        compose.onNodeWithText("Làm sạch + tóm tắt").performClick()
        // Both the menu entry and the dialog button carry this label, and the first clickable one
        // starts the summary.
        compose.onAllNodes(hasText("Làm sạch + tóm tắt") and hasClickAction()).onFirst().performClick()
        waitForText("Đã lưu vào Inbox")
        // The two lines of "một\n\nhai" become a two-item list, and the blank line is dropped.
        compose.onNodeWithText("- một\n- hai", substring = true).assertExists()
        compose.onNodeWithText("Đóng").performClick()
        // The summary is saved as a new Inbox item, named after the renamed file with -tom-tat.md
        // added.
        waitForText("buoi-hop-tom-tat.md")

        // The summary is the newer item, so the first row's menu deletes it, leaving one item in
        // the store.
        compose.onAllNodesWithContentDescription("Thao tác").onFirst().performClick()
        compose.onNodeWithText("Xoá").performClick()
        compose.waitUntil(5_000) { AgsInbox.list().size == 1 }
        compose.onAllNodesWithText("buoi-hop-tom-tat.md").assertCountEquals(0)
    }

    @Test
    fun sharesOneItemFromItsRowAndSeveralChosenTogether() {
        AgsInbox.importBytes("a.txt", "một".toByteArray())
        Thread.sleep(5) // b.png is the newer, so the first row
        AgsInbox.importBytes("b.png", byteArrayOf(1, 2))
        showTab()
        val activity = shadowOf(compose.activity)
        compose.onAllNodesWithContentDescription("Chia sẻ").onFirst().performClick()
        val one = activity.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A single item is shared with ACTION_SEND and its own MIME type, carried as the started
        // activity's EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND to "image/png", one.action to one.type)

        compose.onAllNodesWithContentDescription("Thao tác").onFirst().performClick()
        // Selection mode starts with b.png, the row whose menu opened it, already chosen. Tapping
        // a.txt brings the count to two.
        compose.onNodeWithText("Chọn nhiều").performClick()
        compose.onNodeWithText("a.txt").performClick()
        compose.onNodeWithText("Chia sẻ (2)").performClick()
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "*/*", send.action to send.type)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The Uris belong to the app's files authority, under /shared/.
        assertEquals("content://${app.packageName}.files", uris[0].toString().substringBeforeLast("/shared/"))
        // The streams come back in selection order: b.png's bytes first, then a.txt's.
        assertEquals(listOf(listOf<Byte>(1, 2), "một".toByteArray().toList()),
            uris.map { u -> app.contentResolver.openInputStream(u)!!.use { it.readBytes().toList() } })
    }

    @Test
    fun aRecordingIsSavedIntoTheInboxAsAudio() {
        // Granted so the recorder starts without asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        showTab()
        add("Ghi âm")
        val from = System.currentTimeMillis()
        compose.onNodeWithContentDescription("Ghi").performClick()
        compose.onNodeWithText("Đang ghi…").assertExists()
        // Robolectric's MediaRecorder writes nothing: the bytes the microphone would have given,
        // under the name the recorder chose in the second it started.
        for (t in from / 1000..System.currentTimeMillis() / 1000) {
            // A file is written for every whole second between the tap and now, because the
            // recorder stamps its file name with the second it started. A start that spans two
            // seconds writes two candidates.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(t * 1000))
            File(app.cacheDir, "InboxRec/rec-$stamp.m4a").writeBytes(ByteArray(3000) { it.toByte() })
        }
        // Lets the recording run for a while before Stop is tapped.
        Thread.sleep(900)
        compose.onNodeWithContentDescription("Dừng").performClick()
        compose.waitUntil(5_000) { AgsInbox.list().isNotEmpty() }
        val item = AgsInbox.list().single()
        // 3000 bytes matches the file written above, so the saved item came from that file.
        assertEquals(3000L, item.byteCount)
        // A recorded item is stored with kind audio and source record.
        assertEquals("audio" to "record", item.kind to item.source)
    }
}
