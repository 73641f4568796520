package com.selvalio.ags.ui.view

import com.selvalio.ags.ui.agent.AgentStandIns
import androidx.activity.ComponentActivity
import com.selvalio.ags.mainComposeRule
import android.Manifest
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.waitOnMain
import java.io.File
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickNotesTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val account = s.account
    private val session = s.session()
    private val target = s.host.pointApp(app)

    @Before fun setUp() {
        // Note 2 is added ahead of note 1, and open and menu both act on note 2's text.
        account.notes += JSONObject().put("id", 2L).put("text", "Họp nhóm lúc 9 giờ. Mang máy.").put("pinned", false).put("blocks", JSONArray())
        account.notes += JSONObject().put("id", 1L).put("text", "Mua sữa").put("pinned", false).put("blocks", JSONArray())
    }
    @After fun stop() = s.close()

    private fun note(id: Long) = account.notes.firstOrNull { it.getLong("id") == id }
    private fun open(): String = "Họp nhóm lúc 9 giờ. Mang máy.".also { t ->
        compose.setContent { SidePanel(session, target, mockMode = false, canSend = false, onSend = {}, onClose = {}) }
        waitOnMain(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun menu(item: String) {
        compose.onNodeWithText("Họp nhóm lúc 9 giờ. Mang máy.").performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    /**
     * After pinning, the server's note must show pinned as true. The clipboard's first item must
     * then hold the full note text.
     */
    @Test fun notesArePinnedAndCopied() {
        open()
        menu("Ghim")
        waitOnMain(30_000) { note(2)!!.getBoolean("pinned") }
        menu("Sao chép")
        assertEquals("Họp nhóm lúc 9 giờ. Mang máy.", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test fun aNoteIsEdited() {
        open()
        menu("Sửa")
        // The first editable node is taken to be the note editor, and its text is replaced
        // entirely.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Họp nhóm lúc 10 giờ")
        compose.onNodeWithText("Lưu").performClick()
        waitOnMain(30_000) { note(2)!!.getString("text") == "Họp nhóm lúc 10 giờ" }
    }

    /**
     * Undo comes before the ten seconds end, and idling eleven seconds must leave the note in
     * place. A second delete without undo must remove it from the server once that time has
     * passed.
     */
    @Test fun deleteWaitsTenSecondsAndCanBeUndone() {
        open()
        menu("Xoá")
        compose.onNodeWithText("Huỷ lệnh xoá").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(note(2) != null)
        menu("Xoá")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitOnMain(30_000) { note(2) == null }
    }

    /**
     * The second undo comes 10.5 seconds after the first delete but only 3 seconds after the
     * second one. The note survives only if the second delete started a fresh ten-second
     * countdown.
     */
    @Test fun aDeleteQueuedAgainRightAfterAnUndoWaitsItsOwnTenSeconds() {
        open()
        menu("Xoá")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_500))
        compose.onNodeWithText("Huỷ lệnh xoá").performClick()
        menu("Xoá")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNodeWithText("Huỷ lệnh xoá").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(note(2) != null)
    }

    @Test fun aiSummaryIsWrittenIntoTheNote() {
        open()
        menu("Tóm tắt AI")
        // The test expects the summary to be added as a block that quotes the note's text, leaving
        // the note's own text unchanged.
        waitOnMain(30_000) { note(2)!!.getJSONArray("blocks").toString().contains("Họp nhóm lúc 9 giờ") }
    }

    @Test fun aiTagsKeepABodyThatStartsWithAHash() {
        // Note 3 goes in at index 0, and its body starts with a '#'.
        account.notes.add(0, JSONObject().put("id", 3L).put("text", "#việc Gọi thợ sửa máy. Chiều nay.").put("pinned", false).put("blocks", JSONArray()))
        open()
        compose.onNodeWithText("#việc Gọi thợ sửa máy. Chiều nay.").performTouchInput { longClick() }
        compose.onNodeWithText("Gắn thẻ nội dung").performClick()
        waitOnMain(30_000) { note(3)!!.getJSONArray("blocks").length() > 0 }
        // The first block's text must keep the body whole, leading "#việc" included.
        assertEquals("#việc Gọi thợ sửa máy. Chiều nay.", note(3)!!.getJSONArray("blocks").getJSONObject(0).getString("text"))
    }

    @Test fun aMeetingRecordingBecomesATranscribedAudioNote() {
        // The microphone permission is granted before the mic is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        compose.onNodeWithText("🎙").performClick()
        // Robolectric's recorder writes no audio: the test stands in for the microphone's first chunk.
        File(NoteRecorder.sessionsRoot(app).listFiles()!!.single(), "chunk-0001.m4a").writeBytes(ByteArray(9_000))
        Thread.sleep(1_000) // shorter recordings are dropped
        compose.onNodeWithText("Dừng").performClick()
        // Passes once any note's first block has a transcript starting with "Tệp".
        waitOnMain(30_000) { account.notes.any { it.getJSONArray("blocks").optJSONObject(0)?.optString("transcript").orEmpty().startsWith("Tệp") } }
    }

    @Test fun aMediaNoteIsUploadedAndTranscribed() {
        // Writes 64 bytes counting from 0 to 63.
        val f = File(app.cacheDir, "ghi.m4a").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // An ObjectRef lets sidePanelUploadNote report the kind it detected back to the test.
        val kind = Ref.ObjectRef<QNBlock.Kind?>()
        // Returns the uploaded file's id and the id of the note made for it.
        val (fid, noteId) = sidePanelUploadNote(app, session, f, "ghi.m4a", kind, mutableStateOf(null))
        assertEquals(QNBlock.Kind.AUDIO, kind.element)
        // A null result means extraction reported no error. The map links the file id to its note
        // id and block index 0.
        assertNull(runBlocking { sidePanelExtractError(app, session, target, fid, QNBlock.Kind.AUDIO, hashMapOf(fid to (noteId to 0))) })
        assertTrue(note(noteId)!!.getJSONArray("blocks").getJSONObject(0).getString("transcript").startsWith("Tệp"))
    }
}
