package com.selvalio.ags.ui.speak

import com.selvalio.ags.ui.agent.AgentStandIns
import com.selvalio.ags.mainComposeRule
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.robolectric.shadows.ShadowSpeechRecognizer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.chat.GotmuxGridView
import com.selvalio.ags.waitOnMain
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeakTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val host = s.host
    private val session = s.session()
    private val target = host.pointApp(app)

    /**
     * The field is private, so it is reset through reflection; this has to happen before the test
     * body calls ReplySpeaker.get.
     */
    @Before fun setUp() {
        // The app's one speaker outlives a test's application, with its TTS engine.
        ReplySpeaker::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    }
    @After fun stop() = s.close()

    /**
     * Creates a project named "web" on the host, then a conversation inside it, and returns the
     * conversation's id; the id from the first response goes into the body of the second request.
     */
    private fun runningConv(): Int {
        val client = HostClient(app, session, target)
        val project = JSONObject(client.rawPost("api/projects", """{"name":"web"}""")).getInt("id")
        return JSONObject(client.rawPost("api/conversations", """{"project_id":$project}""")).getInt("id")
    }

    /**
     * The test expects the answer to be split after the period into two sentences, handed in order
     * to the last TextToSpeech instance. Idling the main looper for four seconds lets the engine
     * start and play the queued sentences, and history's first entry keeps the id 7 that was
     * passed in.
     */
    @Test fun anAnswerIsReadAloudSentenceBySentenceOnTheDevice() {
        val speaker = ReplySpeaker(app)
        speaker.ganCauTraLoi(7, "Đã xong việc sửa lỗi đăng nhập. Chúc vui.")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("Đã xong việc sửa lỗi đăng nhập.", "Chúc vui."),
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList })
        assertEquals(7, speaker.history().first().id)
    }

    /**
     * Consent is given first, and the voice id carries the "edge:" prefix. The test expects the
     * host to receive exactly one voice job holding the text. speakViaHost runs in a coroutine on
     * Main, and the test polls until that job completes.
     */
    @Test fun withAnEdgeVoiceTheHostSynthesizesTheReply() {
        EdgeTTS.setConsented(app, true)
        val speaker = ReplySpeaker(app).apply { setVoiceId("edge:vi-VN-HoaiMyNeural") }
        val job = CoroutineScope(Dispatchers.Main).launch { speaker.speakViaHost(HostClient(app, session, target), "Xin chào") }
        waitOnMain(30_000) { job.isCompleted }
        assertEquals(listOf("Xin chào"), host.voiceJobs.values.toList())
    }

    /**
     * The host is seeded with a "done" update for prompt 42 in a conversation that exists. After
     * choCapNhat is called for that prompt, the shared speaker's history must gain an entry with
     * id 42 and the update's text.
     */
    @Test fun theFinalAnswerOfAVoicePromptIsSpoken() {
        val conv = runningConv()
        host.voiceUpdates += JSONObject().put("id", 1).put("prompt_id", 42).put("conv_id", conv).put("kind", "done").put("text", "Xong rồi.")
        val updates = VoiceChatUpdates(app).apply { cauHinh(target, conv, session) }
        updates.choCapNhat(42, 42, "Làm xong chưa?")
        waitOnMain(30_000) { ReplySpeaker.get(app).history().any { it.id == 42 && it.text == "Xong rồi." } }
    }

    /**
     * One question and answer pair is seeded for conversation 7. onSend records each dictated text
     * and returns true.
     */
    @Test fun theDrivingScreenReadsTheLastAnswerAndSendsWhatIsSaid() {
        host.qa += JSONObject().put("prompt_id", 9).put("conv_id", 7).put("cau_hoi", "Sửa xong chưa?").put("tra_loi", "Đã sửa xong lỗi.")
        val said = mutableListOf<String>()
        compose.setContent { LaiXeScreen(session, target, 7, false, VoiceChatUpdates(app), onSend = { said += it; true }, onClose = {}) }
        // The screen polls the speaker every 400 ms of the composition's clock.
        fun waitFor(done: () -> Boolean) = waitOnMain(30_000) { compose.mainClock.advanceTimeBy(400); done() }
        waitFor { compose.onAllNodesWithText("Đã sửa xong lỗi.").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the shown answer should have the device engine speak it.
        compose.onNodeWithText("Đã sửa xong lỗi.").performClick()
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty().contains("Đã sửa xong lỗi.") }
        // Dictation: the phone's recognizer hears the question that the mic recorded.
        val recognizer = ComponentName("com.example.speech", "Recognizer")
        // Registers a service that declares RecognitionService.SERVICE_INTERFACE, so the package
        // manager reports a speech recognizer on this device.
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(recognizer); addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        compose.onNodeWithText("🎙").performClick()
        // Writes 4,000 bytes as the first segment, seg-000.m4a, in the recording's folder.
        // single() throws unless the mic tap made exactly one folder under cache/VoiceSpeak.
        File(app.cacheDir, "VoiceSpeak").listFiles()!!.single().resolve("seg-000.m4a").writeBytes(ByteArray(4_000))
        // The running timer, whose label starts with "00:0" during the first ten seconds, is
        // tapped to end the recording.
        compose.onNodeWithText("00:0", substring = true).performClick()
        waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // Delivers one recognition result. The screen should pass that text to onSend, making said
        // exactly that one-item list.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Chạy lại test")) })
        waitFor { said == listOf("Chạy lại test") }
    }

    @Test fun theProgressSwitchShowsItsNewStateWhenTapped() {
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { SpeakSettingsSection() } }
        // The second switch, after "Đọc tóm tắt", is "Đọc tiến độ (start/progress)".
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // The node is queried again, so the assertion sees the state after recomposition.
        compose.onAllNodes(isToggleable())[1].assertIsOn()
    }

    /**
     * The store's private singleton is cleared before the test and again in finally, so a store
     * filled here never reaches another test.
     */
    @Test fun aClipWithoutItsAudioYetLeavesTheRecordedClipsAfterARestart() {
        val shared = VoiceClipStore::class.java.getDeclaredField("shared").apply { isAccessible = true }
        shared.set(null, null)
        try {
            val store = VoiceClipStore.get(app)
            // Fills the store to MAX_FILES clips, each with a written audio file and an entry
            // whose file name matches.
            repeat(VoiceClipStore.MAX_FILES) { i ->
                VoiceClipStore.ghiAtomic(app, ByteArray(8), "clip-$i.wav")
                store.insert(VoiceClip("c$i", 70, i + 1, "done", "Câu $i.", "clip-$i.wav", true, 1.0, 1_000L + i, null))
            }
            store.taoCho(70, 50, "progress", "Đang làm.", null)   // its audio is not made yet
            store.load()   // the next start reads the saved list back
            store.taoCho(70, 51, "progress", "Gần xong.", null)
            // Even with MAX_FILES recorded clips plus two entries still waiting for audio, the
            // oldest recorded file, clip-0.wav, must remain.
            assertTrue(File(VoiceClipStore.clipsDir(app), "clip-0.wav").exists())
        } finally { shared.set(null, null) }
    }

    /**
     * grid searches the view tree depth first and returns the first GotmuxGridView it finds. The
     * test passes once that view's private "snap" field, read through reflection, is no longer
     * null.
     */
    @Test fun theFloatingTerminalShowsTheConversationsScreen() {
        val conv = runningConv()
        compose.setContent { FloatingTerminal(session, target, conv, mockMode = false, onClose = {}) }
        fun grid(v: View): GotmuxGridView? = v as? GotmuxGridView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }
        val snap = GotmuxGridView::class.java.getDeclaredField("snap").apply { isAccessible = true }
        waitOnMain(30_000) { grid(compose.activity.window.decorView)?.let { snap.get(it) } != null }
    }
}
