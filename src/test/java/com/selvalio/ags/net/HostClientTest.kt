/*
 * Tests HostClient's request handling. Most tests use a MockWebServer whose queued replies answer
 * requests strictly in the order they are sent, and takeRequest returns those requests in the same
 * order. The conversation-lifecycle test uses AgsHostServer from stubs instead. The last two tests
 * check the static AuthHostPolicy and isPrivateOrTailscale rules without any server.
 */
package com.selvalio.ags.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AgsHostServer

@RunWith(RobolectricTestRunner::class)
class HostClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = MockWebServer().apply { start() }
    /**
     * The trailing '/' is trimmed from the server URL, so the base has no slash and the paths the
     * client builds come out as /api/... .
     */
    private val client = HostClient(app, AGSSession(app), ConvTarget.Direct(host.url("/").toString().trimEnd('/'), "Thử"))

    @After fun stop() = host.shutdown()

    private fun reply(body: String, code: Int = 200) = host.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun runningConversationsThenInjectIntoOne() {
        // The second entry has no id and is dropped, so only conversation 7 remains, with its
        // fields mapped in order.
        reply("""{"conversations":[{"id":7,"title":"Sửa lỗi","project_id":2,"project_name":"AGS","agent_id":"claude"},{"title":"không id"}]}""")
        reply("""{"ok":true}""")
        val running = client.runningList()
        assertEquals(listOf(HostClient.RunningConv(7, "Sửa lỗi", 2, "AGS", "claude")), running)
        client.inject(running.single().id, "chạy test")
        assertEquals("/api/conversations/running", host.takeRequest().path)
        val sent = host.takeRequest()
        assertEquals("POST /api/conversations/7/inject", "${sent.method} ${sent.path}")
        assertEquals("chạy test", JSONObject(sent.body.readUtf8()).getString("text"))
    }

    @Test
    fun listsStartsAndStopsTheConversationsOfAProject() {
        val standIn = AgsHostServer().apply { start() }
        val client = HostClient(app, AGSSession(app), standIn.pointApp(app))
        val project = client.createProject("web")
        val conv = client.createConv(project.id, "agent", "Sửa lỗi đăng nhập", start = false)
        assertEquals(listOf("Sửa lỗi đăng nhập"), client.conversations(project.id).map { it.title })
        assertTrue(client.runningIds().isEmpty())
        client.startConv(conv.id)
        assertEquals(listOf(conv.id to "web"), client.runningList().map { it.id to it.projectName })
        client.stopConv(conv.id)
        assertTrue(client.runningIds().isEmpty())
        standIn.close()
    }

    @Test
    fun errorsCarryTheHostMessageAndCodeButRawRequestsDoNot() {
        // These three replies are used, in order, by the first rawGet, by requestRaw, and by the
        // second rawGet.
        reply("""{"error":"Phiên đang bận"}""", 409)
        reply("""{"error":"Phiên đang bận"}""", 409)
        reply("<html>trang chủ</html>")
        // rawGet turns a 409 with a JSON "error" into a HostException with that text as its
        // message and 409 as its code.
        try { client.rawGet("api/x"); fail() } catch (e: HostClient.HostException) {
            assertEquals("Phiên đang bận", e.message); assertEquals(409, e.code)
        }
        // requestRaw does not throw; it returns the status as the first element of its pair.
        assertEquals(409, client.requestRaw("PUT", "api/x", "{}").first)
        try { client.rawGet("api/x"); fail() } catch (e: HostClient.HostException) {
            // A 200 answer with an HTML body still fails, with the code CODE_HTML.
            assertEquals(HostClient.HostException.CODE_HTML, e.code)
        }
    }

    @Test
    fun settingsChangeIsPatchedAgainOnTopOfAConcurrentWrite() {
        // setSafeMode(4, true) first reads settings at version 5, then patches with base_version
        // 5. That patch gets a 409 carrying newer settings at version 6, where conversation 3 is
        // already on, and the retry is expected to carry both 3 and 4.
        reply("""{"modules":{},"updated_at":5}""")
        reply("""{"settings":{"modules":{"__safe":{"conv":{"3":true}}}},"updated_at":6}""", 409)
        reply("""{"ok":true}""")
        client.setSafeMode(4, true)
        // The first request is the settings read; only the two patch bodies are checked.
        host.takeRequest()
        assertEquals(5, JSONObject(host.takeRequest().body.readUtf8()).getInt("base_version"))
        val last = JSONObject(host.takeRequest().body.readUtf8())
        assertEquals(6, last.getInt("base_version"))
        val conv = last.getJSONObject("modules").getJSONObject("__safe").getJSONObject("conv")
        assertTrue(conv.getBoolean("3") && conv.getBoolean("4"))
    }

    @Test
    fun fileGoesUpAsOctetStreamWithItsHeaders() {
        reply("""{"rev":1}""")
        val f = File.createTempFile("clip", ".mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Expected on the wire: Content-Type application/octet-stream, the custom header passed
        // through, and a 3-byte body equal to the file.
        client.postOctet("api/agsv/p/tep/sha/ab?duong=a.mp4", f, headers = mapOf("X-Agsv-Loai" to "video"), timeoutSec = 900)
        val r = host.takeRequest()
        assertEquals("application/octet-stream", r.getHeader("Content-Type"))
        assertEquals("video", r.getHeader("X-Agsv-Loai"))
        assertEquals(3L, r.bodySize)
    }

    @Test
    fun theSignInTokenGoesToTheServersOwnSiteAndNotToItsNeighboursOnASharedDomain() {
        // A subdomain of the server's own site is allowed, but another site on the shared
        // github.io suffix is not.
        assertTrue(AuthHostPolicy.allowsUrl("https://api.ags.example/me", "https://ags.example"))
        assertFalse(AuthHostPolicy.allowsUrl("https://other.github.io/x", "https://ags.github.io"))
    }

    @Test
    fun onlyPrivateAndTailscaleAddressesCountAsPrivate() {
        // These lie inside 10/8, 172.16–172.31, 192.168/16 and 100.64/10, including both ends of
        // the 172 range checked here.
        listOf("10.1.2.3", "172.16.0.1", "172.31.9.9", "192.168.1.5", "100.64.0.1", "100.127.1.1")
            .forEach { assertTrue(it, HostClient.isPrivateOrTailscale(it)) }
        // Rejected: addresses just outside those ranges, a public address, a host name, a
        // three-part address, and an octet above 255.
        listOf("172.32.0.1", "100.128.0.1", "8.8.8.8", "192.169.0.1", "may.local", "10.1.2", "10.1.2.300")
            .forEach { assertFalse(it, HostClient.isPrivateOrTailscale(it)) }
    }
}
