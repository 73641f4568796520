/*
 * Tests GateAuth against a password-protected AgsHostServer. A wrong password throws GateError
 * carrying the host's message. The right password with true saves it, as savedPassword shows.
 * After that, HostClient can list the host's projects, and an empty list proves the request got
 * through.
 */
package com.selvalio.ags.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgentServerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AgsHostServer

@RunWith(RobolectricTestRunner::class)
class GateAuthTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun passwordOpensTheGateForTheHostClient() {
        val host = AgsHostServer(password = "mat-khau").apply { start() }
        val target = host.pointApp(app)
        // The server record is looked up in AgentServerStore by the host's URL, the entry that
        // pointApp is expected to have added.
        val server = AgentServerStore(app).servers.value.single { it.url == host.url }
        val wrong = assertThrows(GateAuth.GateError::class.java) { GateAuth.login(app, server, "sai", false) }
        assertEquals("Sai mật khẩu.", wrong.message)
        GateAuth.login(app, server, "mat-khau", true)
        assertEquals("mat-khau", GateAuth.savedPassword(app, server))
        assertEquals(emptyList<Any>(), HostClient(app, AGSSession(app), target).projects())
        host.close()
    }
}
