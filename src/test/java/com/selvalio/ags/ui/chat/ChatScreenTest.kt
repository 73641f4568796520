package com.selvalio.ags.ui.chat

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.personal.AIConsent
import com.selvalio.ags.ui.theme.AgsTheme
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AgsHostServer

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = AgsHostServer().apply { start() }
    private val session = AGSSession(app)
    private val target = host.pointApp(app)
    private val client = HostClient(app, session, target)

    @After fun stop() = host.close()

    private fun conv(start: Boolean = true): AGSConversation =
        client.createConv(client.createProject("ags").id, "claude", "Thử", start)

    private fun open(c: AGSConversation): AGSConversation {
        compose.setContent {
            AgsTheme { ChatScreen(session, target, c, c.projectID ?: 0, "ags", false, {}, { _, _ -> }, {}, {}, { _, _, _ -> }) }
        }
        return c
    }

    private fun <V : View> find(c: Class<V>, v: View = compose.activity.window.decorView): V? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(c, g.getChildAt(it)) } }

    private fun grid() = find(GotmuxGridView::class.java)!!

    private fun until(what: String, ok: () -> Boolean) =
        runCatching { compose.waitUntil(10_000) { ok() } }.getOrElse { throw AssertionError("chưa thấy: $what", it) }

    /** The terminal's text as the long-press sheet copies it ("Copy tất cả"). */
    private fun screenText(): String {
        val g = grid()
        val t = SystemClock.uptimeMillis()
        compose.runOnUiThread { g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        compose.runOnUiThread { g.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 20f, 20f, 0)) }
        val d = ShadowDialog.getLatestDialog() ?: return ""
        allText(d.window!!.decorView).first { it.text == "Copy tất cả" }.performClick()
        d.dismiss()
        return (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    }

    private fun allText(v: View): List<TextView> =
        (if (v is TextView) listOf(v) else emptyList()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allText(g.getChildAt(it)) } } ?: emptyList())

    private fun sees(text: String) {
        var last = ""
        runCatching { compose.waitUntil(10_000) { last = screenText(); text in last } }
            .onFailure { throw AssertionError("chưa thấy «$text» trong «$last»", it) }
    }

    @Test
    fun aPromptFromTheComposerReachesTheTerminalOnceTheUserConsents() {
        open(conv())
        until("ô soạn") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("xin chào")
        until("nút gửi") { runCatching { compose.onNodeWithContentDescription("Gửi").performClick() }.isSuccess }
        compose.onNodeWithText("Đồng ý").performClick()
        sees("xin chào")
    }

    @Test
    fun aStoppedChatIsStartedAgainAndItsTerminalComesUp() {
        val c = open(conv(start = false))
        until("bật lại") { c.id in client.runningIds() }
        client.inject(c.id, "đã chạy")
        sees("đã chạy")
    }

    @Test
    fun keysNamedKeysAndTypingStraightIntoTheTerminal() {
        AIConsent.set(app, true)
        val c = open(conv())
        until("lưới") { runCatching { grid() }.isSuccess }
        client.inject(c.id, "sẵn sàng")
        sees("sẵn sàng")
        compose.onNodeWithText("^C").performScrollTo().performClick()
        compose.onNodeWithText("Y").performScrollTo().performClick()
        compose.onNodeWithText("Esc").performScrollTo().performClick()
        sees("^Cyes")
        compose.onNodeWithContentDescription("Gõ thẳng vào terminal").performClick()
        val ic = grid().onCreateInputConnection(EditorInfo())
        compose.runOnUiThread { ic.commitText("ls -la", 1) }
        sees("^[ls -la")
    }

    @Test
    fun theFollowKeyTurnsFollowingOffAndBackOn() {
        open(conv())
        until("phím cuộn đáy") { runCatching { compose.onNodeWithContentDescription("Cuộn đáy: bật").performClick() }.isSuccess }
        until("tắt") { !grid().followBottom }
        compose.onNodeWithContentDescription("Cuộn đáy: tắt").performClick()
        until("bật") { grid().followBottom }
    }

    @Test
    fun aLinkInTheOutputOpensOutsideTheApp() {
        val c = open(conv())
        until("lưới") { runCatching { grid() }.isSuccess }
        client.inject(c.id, "https://ags.example/x")
        sees("https://ags.example/x")
        val g = grid()
        val t = SystemClock.uptimeMillis()
        // Row 0 holds the link; cells are 1 px here, so x = left pad + 3 lands inside it.
        compose.runOnUiThread {
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.hPadPx() + 3, 0.5f, 0))
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, g.hPadPx() + 3, 0.5f, 0))
        }
        val started = shadowOf(app).nextStartedActivity
        assertEquals("https://ags.example/x", started?.dataString)
    }
}
