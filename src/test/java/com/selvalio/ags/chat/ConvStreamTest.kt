/*
 * Tests ConvStream against an AgsHostServer from stubs. The fields build a fresh host, session,
 * target and HostClient for each test instance, and @After closes the host. The stream helper
 * creates project "web" and a conversation, started or not, then opens a ConvStream on it. Each
 * test installs screen or history callbacks, connects, and polls the main looper with waitOnMain
 * until the state or the captured callback values reach what it expects.
 */
package com.selvalio.ags.chat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.gotmux.GotmuxRefitController
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.waitOnMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AgsHostServer

@RunWith(RobolectricTestRunner::class)
class ConvStreamTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so every test gets its own host, and pointApp
     * returns the ConvTarget aimed at it.
     */
    private val host = AgsHostServer().apply { start() }
    private val session = AGSSession(app)
    private val target = host.pointApp(app)
    private val client = HostClient(app, session, target)

    @After fun tearDown() = host.close()

    /**
     * start = false leaves the conversation stopped on the host, which gives the not-running case.
     */
    private fun stream(start: Boolean) =
        ConvStream(app, session, target, client.createConv(client.createProject("web").id, "agent", "Phiên", start).id)

    @Test fun showsWhatTheAppPromptsOnTheTerminalScreen() {
        val stream = stream(start = true)
        var screen = ""
        // The screen becomes text: each row's cell strings are joined, trailing blanks are
        // trimmed, and rows are separated by newlines.
        stream.onScreenCells = { s -> screen = s.cells.joinToString("\n") { row -> row.joinToString("") { it.t }.trimEnd() } }
        stream.connect()
        waitOnMain { stream.state.value == ConvStream.State.Live }
        stream.sendPrompt("xin chào")
        waitOnMain { "xin chào" in screen }
        stream.disconnect()
    }

    @Test fun aConversationThatDoesNotRunFailsWithTheHostsReason() {
        val stream = stream(start = false)
        stream.connect()
        waitOnMain { stream.notRunningWhy.value != null }
        assertEquals(ConvStream.State.Failed, stream.state.value)
        // The reason shown is the host's own text, exactly as the host sent it.
        assertEquals("Phiên chưa chạy", stream.notRunningWhy.value)
    }

    @Test fun linesScrolledOffTheScreenComeBackAsHistoryPages() {
        val stream = stream(start = true)
        var hist = 0
        var page: List<String>? = null
        stream.setOnScreenCells { hist = it.hist }
        stream.setOnHistoryCells { c -> page = c.lines.map { row -> row.joinToString("") { it.t }.trim() } }
        stream.connect()
        waitOnMain { stream.state.value == ConvStream.State.Live }
        // Thirty prompts are more than the 24 rows of the host pane, so the early lines scroll off
        // and hist rises above 0.
        repeat(30) { stream.sendPrompt("dòng $it") }
        waitOnMain { hist > 0 }
        // The page that comes back is expected to hold the two oldest lines, the first two
        // prompts.
        stream.requestHistory(0, 2)
        waitOnMain { page != null }
        assertEquals(listOf("dòng 0", "dòng 1"), page)
        stream.disconnect()
    }

    @Test fun theRefitControllerSizesTheHostPaneToThePhoneGrid() {
        val stream = stream(start = true)
        var size = 0 to 0
        stream.setOnScreenCells { size = it.cols to it.rows }
        stream.connect()
        waitOnMain { stream.state.value == ConvStream.State.Live && size.first > 0 }
        // A 400×600 px frame of 8×16 px cells is 50×37; the host pane is still 80×24.
        val out = stream.refit.fit(true, 400, 600, 8.0, 16.0, 30, size.first, size.second)
        assertEquals(GotmuxRefitController.Outcome.Send(50, 37), out)
        stream.resize(50, 37)
        waitOnMain { size == 50 to 37 }
        // Once the pane already matches the computed 50×37, the same frame yields Skip.
        assertEquals(GotmuxRefitController.Outcome.Skip, stream.refit.fit(true, 400, 600, 8.0, 16.0, 30, 50, 37))
        stream.disconnect()
    }
}
