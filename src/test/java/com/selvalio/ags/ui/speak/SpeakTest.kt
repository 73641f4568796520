package com.selvalio.ags.ui.speak

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.AccountServer
import stubs.AgsHostServer
import stubs.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class SpeakTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val account = AccountServer().apply { start() }
    private val host = AgsHostServer().apply { start() }
    private lateinit var session: AGSSession
    private val target by lazy { host.pointApp(app) }

    @Before fun setUp() {
        AndroidKeyStore.install(); account.pointApp(app)
        session = AGSSession(app).also { s -> s.tokens.accessToken = "tok-1".also { account.tokens += it } }
    }
    @After fun stop() { account.close(); host.close() }

    private fun runningConv(): Int {
        val client = HostClient(app, session, target)
        val project = JSONObject(client.rawPost("api/projects", """{"name":"web"}""")).getInt("id")
        return JSONObject(client.rawPost("api/conversations", """{"project_id":$project}""")).getInt("id")
    }

    @Test fun anAnswerIsReadAloudSentenceBySentenceOnTheDevice() {
        val speaker = ReplySpeaker(app)
        speaker.ganCauTraLoi(7, "Đã xong việc sửa lỗi đăng nhập. Chúc vui.")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(listOf("Đã xong việc sửa lỗi đăng nhập.", "Chúc vui."),
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList })
        assertEquals(7, speaker.history().first().id)
    }

    @Test fun withAnEdgeVoiceTheHostSynthesizesTheReply() {
        EdgeTTS.setConsented(app, true)
        val speaker = ReplySpeaker(app).apply { setVoiceId("edge:vi-VN-HoaiMyNeural") }
        val job = CoroutineScope(Dispatchers.Main).launch { speaker.speakViaHost(HostClient(app, session, target), "Xin chào") }
        waitOnMain(30_000) { job.isCompleted }
        assertEquals(listOf("Xin chào"), host.voiceJobs.values.toList())
    }

    @Test fun theFinalAnswerOfAVoicePromptIsSpoken() {
        val conv = runningConv()
        host.voiceUpdates += JSONObject().put("id", 1).put("prompt_id", 42).put("conv_id", conv).put("kind", "done").put("text", "Xong rồi.")
        val updates = VoiceChatUpdates(app).apply { cauHinh(target, conv, session) }
        updates.choCapNhat(42, 42, "Làm xong chưa?")
        waitOnMain(30_000) { ReplySpeaker.get(app).history().any { it.id == 42 && it.text == "Xong rồi." } }
    }

    @Test fun theFloatingTerminalShowsTheConversationsScreen() {
        val conv = runningConv()
        compose.setContent { FloatingTerminal(session, target, conv, mockMode = false, onClose = {}) }
        fun grid(v: View): GotmuxGridView? = v as? GotmuxGridView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }
        val snap = GotmuxGridView::class.java.getDeclaredField("snap").apply { isAccessible = true }
        waitOnMain(30_000) { grid(compose.activity.window.decorView)?.let { snap.get(it) } != null }
    }
}
