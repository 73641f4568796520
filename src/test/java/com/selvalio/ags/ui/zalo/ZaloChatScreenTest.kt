/*
 * Drives the Zalo chat screen against the account server's admin Zalo routes. An admin sees the
 * thread list with each thread's last message, opens the group, and sends text and then a picked
 * file. The test reads the server's message lists to confirm that both arrived. A user who is not
 * an admin sees only a notice. A third test fills the avatar bitmap cache past its limit and
 * checks that the first entry was evicted. Each test starts the account server, installs the key
 * store and points the app at the server before anything else runs.
 */
package com.selvalio.ags.ui.zalo

import com.selvalio.ags.mainComposeRule
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.main.checkZaloAdmin
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import stubs.AndroidKeyStore

/** The Zalo tab against the account stand-in's Zalo relay; the account is out of days. */
@RunWith(RobolectricTestRunner::class)
class ZaloChatScreenTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val account = AccountServer()

    @Before fun start() { AndroidKeyStore.install(); account.start(); account.pointApp(app) }
    @After fun stop() = account.close()

    private fun signedIn(): AGSSession = AGSSession(app).also { s ->
        s.tokens.accessToken = "tok".also { account.tokens += it }
        // refreshMe with force fetches /me, so the session holds the roles that the server reports
        // at this moment.
        runBlocking { s.refreshMe(force = true) }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anAdminReadsThreadsAndMessagesAndSendsTextAndFiles() {
        // Must be set before signedIn, because /me builds its roles list from admin at the time
        // refreshMe calls it.
        account.admin = true
        val session = signedIn()
        assertTrue(runBlocking { checkZaloAdmin(session, app) }) // the tab bar offers the tab
        compose.setContent { ZaloChatScreen(session, false) {} }
        waitForText("Nhóm AGS")
        // The thread row shows the last message with its sender's name in front; Minh's message is
        // the newest one seeded in g1.
        compose.onNodeWithText("Minh: Xem https://ags.site.example nhé").assertExists()
        compose.onNodeWithText("Nhóm AGS").performClick()
        waitForText("Chào cả nhóm")
        // Lan's seeded message in g1 carries paid_vnd 200_000, which the screen shows as 200k.
        compose.onNodeWithText("200k").assertExists()      // what Lan paid, beside her name in the group
        compose.onNode(hasSetTextAction()).performTextReplacement("Chào Lan")
        compose.onNodeWithContentDescription("Gửi").performClick()
        // The server's send route stores the typed text as a new outgoing message, so the newest
        // entry in g1 must carry it.
        compose.waitUntil(10_000) { account.zaloMessages.getValue("g1").last().optString("text") == "Chào Lan" }
        waitForText("Chào Lan")

        val file = File(app.cacheDir, "bao-cao.txt").apply { writeText("số liệu") }
        compose.onNodeWithContentDescription("Đính kèm tệp").performClick()
        // The attach button starts an activity for result; handing back a file Uri through the
        // shadow stands in for a picker's answer.
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        waitForText("bao-cao.txt")
        compose.onNodeWithContentDescription("Gửi").performClick()
        // The send-file route adds one message per file part, with media holding the file's name
        // and byte size.
        compose.waitUntil(10_000) { account.zaloMessages.getValue("g1").last().optJSONObject("media") != null }
        val sent = account.zaloMessages.getValue("g1").last().getJSONObject("media")
        assertEquals("bao-cao.txt", sent.getString("name"))
        // The size is in UTF-8 bytes, which exceeds the character count because the Vietnamese
        // letters take more than one byte each.
        assertEquals("số liệu".toByteArray().size, sent.getInt("size"))
    }

    @Test
    fun othersAreToldTheTabIsForAdminsOnly() {
        val session = signedIn()
        // Here admin stays false, so /me reports an empty roles list and the check fails.
        assertFalse(runBlocking { checkZaloAdmin(session, app) })
        compose.setContent { ZaloChatScreen(session, false) {} }
        waitForText("Chỉ dành cho Admin.")
    }

    @Test
    fun avatarsBeyondTheCacheBudgetPushOutTheOldest() {
        val lru = AvatarCache.lru
        // ARGB_8888 uses 4 bytes per pixel, so 1024 × 1024 × 4 is 4 MiB.
        val moi = 1024 * 1024 * 4                           // one 1024x1024 ARGB avatar
        // Inserting two more avatars than fit forces at least one eviction, and key 0 is the least
        // recently used. For example, a 32 MiB maxSize gives 32/4 + 2 = 10 puts.
        for (i in 0 until lru.maxSize() / moi + 2)
            lru.put("https://ags.site.example/avatar/$i.png", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888))
        assertNull(lru.get("https://ags.site.example/avatar/0.png"))
        assertTrue(lru.size() <= lru.maxSize())
    }
}
