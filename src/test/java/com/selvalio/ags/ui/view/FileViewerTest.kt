package com.selvalio.ags.ui.view

import com.selvalio.ags.ui.agent.AgentStandIns
import androidx.activity.ComponentActivity
import com.selvalio.ags.forgetFileProviderRoots
import com.selvalio.ags.mainComposeRule
import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvalio.ags.waitOnMain
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.UIQueueSync
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileViewerTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns().start()
    private val app = s.app
    private val account = s.account
    private val host = s.host
    private val session = s.session()
    private val target = host.pointApp(app)

    @Before fun setUp() {
        // init comes first, so closeAll and the clears act on a ViewerCenter bound to this test's
        // app.
        ViewerCenter.init(app); ViewerCenter.closeAll(); ViewerCenter.texts.clear(); ViewerCenter.files.clear()
    }
    @After fun stop() {
        s.close()
        forgetFileProviderRoots()
    }

    /**
     * A substring match is enough: the wait ends as soon as any node contains t.
     */
    private fun waitForText(t: String) = waitOnMain(30_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun opensAFileOfTheConversationAndShowsItByKind() {
        host.files["src/main.kt"] = "fun main() = println(1)".toByteArray()
        ViewerCenter.open(UIQueueSync.prepare(app, session, target, "src/main.kt", "7"))
        compose.setContent { FileViewerScreen(session, target, 7, false, {}) {} }
        waitForText("fun main() = println(1)")
    }

    /**
     * The queue entry has id 5, kind "view" and conversation "7", with seen_at at 0. The test
     * opens the list through its "Danh sách tệp" description, taps the title, waits for the file
     * body, and then expects the host to have set seen_at above zero.
     */
    @Test fun historyOfTheConversationOpensAndIsMarkedSeen() {
        host.files["notes/b.txt"] = "ghi chú B".toByteArray()
        host.files["src/main.kt"] = "x".toByteArray()
        account.uiqueue += JSONObject().put("id", 5).put("kind", "view").put("conv", "7").put("created_at", 1.0).put("seen_at", 0)
            .put("args", JSONObject().put("path", "notes/b.txt").put("title", "Ghi chú B"))
        ViewerCenter.open(UIQueueSync.prepare(app, session, target, "src/main.kt", "7"))
        compose.setContent { FileViewerScreen(session, target, 7, false, {}) {} }
        compose.onNodeWithContentDescription("Danh sách tệp").performClick()
        waitForText("Ghi chú B")
        compose.onNodeWithText("Ghi chú B").performClick()
        waitForText("ghi chú B")
        waitOnMain(30_000) { account.uiqueue.single().optDouble("seen_at") > 0 }
    }

    /**
     * The unrecognized ".xyz" extension should lead to the "Mở bằng ứng dụng khác" button. The
     * started intent must be ACTION_VIEW, with a URI under the com.selvalio.ags.files authority.
     */
    @Test fun aFileOfNoKnownKindOpensInAnotherApp() {
        host.files["bang.xyz"] = "123".toByteArray()
        ViewerCenter.open(UIQueueSync.prepare(app, session, target, "bang.xyz", "7"))
        compose.setContent { FileViewerScreen(session, target, 7, false, {}) {} }
        waitForText("Mở bằng ứng dụng khác")
        compose.onNodeWithText("Mở bằng ứng dụng khác").performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("com.selvalio.ags.files", sent.data!!.authority)
    }

    @Test fun aWebAddressInAPicturesCaptionStaysInTheCaption() {
        // The URL stays inside the alt attribute as plain text; it must not become a link.
        assertEquals("<p><img alt=\"xem https://a.vn\" src=\"b.png\"></p>", MarkdownHtml.render("![xem https://a.vn](b.png)"))
    }

    /**
     * begin returns an id that chunk and end use. chunk takes Base64 without line breaks and must
     * return true. After end, the test expects exactly one insert into MediaStore Downloads,
     * carrying the given display name.
     */
    @Test fun aPageSavesItsDownloadInDownloads() {
        val bridge = AgsFileBridge(app)
        val id = bridge.begin("ke-hoach.txt", "text/plain")
        assertTrue(bridge.chunk(id, Base64.encodeToString("nội dung".toByteArray(), Base64.NO_WRAP)))
        bridge.end(id)
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("ke-hoach.txt", saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }
}
