package com.selvalio.ags.chat

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.GotmuxPlain
import com.selvalio.ags.net.HostClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AgsHostServer

@RunWith(RobolectricTestRunner::class)
class ConvStreamTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = AgsHostServer().apply { start() }
    private val session = AGSSession(app)
    private val target = host.pointApp(app)
    private val client = HostClient(app, session, target)

    @After fun stop() = host.close()

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("chưa thấy: $what")
            Thread.sleep(20)
        }
    }

    private fun GotmuxLogic.Snapshot.text() = GotmuxPlain.viewport(this).joinToString("\n")

    @Test
    fun liveTerminalShowsPromptsPagesHistoryAndTellsWhenTheChatStops() {
        val conv = client.createConv(client.createProject("ags").id, "claude", "Thử")
        val stream = ConvStream(app, session, target, conv.id)
        var screen: GotmuxLogic.Snapshot? = null
        var chunk: GotmuxLogic.HistoryChunk? = null
        stream.setOnScreenCells { screen = it }
        stream.setOnHistoryCells { chunk = it }
        stream.connect()
        until("Live") { stream.state.value == ConvStream.State.Live && screen != null }
        repeat(30) { stream.sendPrompt("dòng $it") }
        until("dòng 29") { screen?.text()?.contains("dòng 29") == true }
        assertTrue(screen!!.hist > 0)
        stream.requestHistory(0, 2)
        until("lịch sử") { chunk != null }
        assertEquals(listOf("dòng 0", "dòng 1"), chunk!!.lines.map { row -> row.joinToString("") { it.t }.trim() })
        client.stopConv(conv.id)
        until("không chạy") { stream.notRunningWhy.value != null }
        assertEquals(ConvStream.State.Failed, stream.state.value)
        assertEquals("Phiên đã dừng", stream.notRunningWhy.value)
        stream.disconnect()
    }
}
