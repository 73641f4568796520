package com.selvalio.ags.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AgsHostServer

@RunWith(RobolectricTestRunner::class)
class HostClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = AgsHostServer().apply { start() }

    @After fun tearDown() = host.close()

    @Test fun listsStartsAndStopsTheConversationsOfAProject() {
        val client = HostClient(app, AGSSession(app), host.pointApp(app))
        val project = client.createProject("web")
        val conv = client.createConv(project.id, "agent", "Sửa lỗi đăng nhập", start = false)
        assertEquals(listOf("Sửa lỗi đăng nhập"), client.conversations(project.id).map { it.title })
        assertTrue(client.runningIds().isEmpty())
        client.startConv(conv.id)
        assertEquals(listOf(conv.id to "web"), client.runningList().map { it.id to it.projectName })
        client.stopConv(conv.id)
        assertTrue(client.runningIds().isEmpty())
    }
}
