/*
 * Tests the events socket that PtyPool opens for a target. A MockWebServer upgrades the first
 * request to a WebSocket that sends one "state" message and one "view.hide" message. The test
 * first subscribes to PtyBus.viewHide and waits until that subscription is active, and only then
 * asks PtyPool for the target's events. It then checks synced, the running and idle sets,
 * lastWork, and the hide, and finally closes the socket and expects synced to turn false.
 */
package com.selvalio.ags.chat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PtyEventsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun machineStateArrivesThenIsNoLongerSyncedWhenTheHostCloses() = runBlocking {
        val host = MockWebServer().apply { start() }
        lateinit var sock: WebSocket
        host.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sock = webSocket
                // Conversation ids arrive both as a number (5) and as a string ("6"); the
                // assertions below expect both as strings.
                webSocket.send("""{"type":"state","running":[5,"6"],"idle":["6"]}""")
                webSocket.send("""{"type":"view.hide","conv":"5"}""")
            }
        }))
        val target = ConvTarget.Direct(host.url("/").toString().trimEnd('/'), "Thử")
        val listening = CompletableDeferred<Unit>()
        // onSubscription completes listening once the collector is attached, and first() takes the
        // first hide that arrives.
        val hidden = async(Dispatchers.IO) { PtyBus.viewHide.onSubscription { listening.complete(Unit) }.first() }
        // Awaiting here makes sure the collector exists before PtyPool.get opens the socket, so
        // the hide sent right after state cannot pass unseen.
        listening.await()
        val events = PtyPool.get(app, AGSSession(app), target)
        withTimeout(5000) { events.synced.first { it } }
        assertEquals("/ws/events", host.takeRequest().path)
        assertEquals(setOf("5", "6"), events.running.value)
        assertEquals(setOf("6"), events.idle.value)
        // lastWork is keyed "<cacheKey>#<conv>": it has an entry for 5, which is running and not
        // idle, and none for 6, which is idle.
        assertNotNull(PtyEvents.lastWork["${target.cacheKey}#5"])
        assertNull(PtyEvents.lastWork["${target.cacheKey}#6"])
        assertEquals("5", withTimeout(5000) { hidden.await() })
        // A normal close (code 1000) from the host side is still expected to clear synced.
        sock.close(1000, null)
        withTimeout(5000) { events.synced.first { !it } }
        PtyPool.stop(target)
        host.shutdown()
    }
}
