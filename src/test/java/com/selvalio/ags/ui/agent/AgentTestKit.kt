package com.selvalio.ags.ui.agent

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyPool
import kotlinx.coroutines.runBlocking
import stubs.AccountServer
import stubs.AgsHostServer
import stubs.AndroidKeyStore

/** The account and host stand-ins of one test, and a session signed in to the account (out of days). */
class AgentStandIns(password: String? = null) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val account = AccountServer()
    val host = AgsHostServer(password)

    fun start(): AgentStandIns {
        AndroidKeyStore.install()
        account.start(); account.pointApp(app)
        host.start()
        return this
    }

    fun session(): AGSSession = AGSSession(app).also { s ->
        s.tokens.accessToken = "tok".also { account.tokens += it }
        runBlocking { s.refreshMe(force = true) }
    }

    fun close() {
        PtyPool.stopAll()
        account.close(); host.close()
    }
}

/**
 * Waits (real time) until [what] holds. Each round lets Compose run what is due (frames, effects and
 * coroutines that came back from IO), since the test itself runs on the main thread.
 */
fun ComposeTestRule.waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        waitForIdle()
        if (what()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Waits until a node with [text] shows. */
fun ComposeTestRule.waitForText(text: String) = waitFor { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Whether a chat shows, with the tab's panel closed. */
fun ComposeTestRule.chatShown() = onAllNodes(hasContentDescription("Gửi")).fetchSemanticsNodes().isNotEmpty() &&
    onAllNodes(hasText("Vuốt phải hoặc vuốt trái để mở bảng")).fetchSemanticsNodes().isEmpty()

/** Opens chat [title] of [project] from the Agent tab's panel, as a user does (its machine a favourite, so the panel lists it). */
fun ComposeTestRule.openFromPanel(project: String, title: String) {
    onRoot().performTouchInput { swipeRight() }
    waitForText(project)
    onNodeWithText(project).performClick()
    waitForText(title)
    onNodeWithText(title).performSemanticsAction(SemanticsActions.OnClick)
    waitFor { chatShown() }
}
