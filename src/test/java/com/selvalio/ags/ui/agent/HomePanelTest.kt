/*
 * Drives HomePanel together with GearHost against the servers, with the target named "Máy nhà".
 * Tests seed projects and conversations through HostClient, recent chats through RecentChatsStore
 * and favourites through MachineFav before show(), then check the panel on screen and the state
 * kept elsewhere: the account's app settings, TreeProjectHub depths and the project trees the app
 * saves. top() compares rows' vertical positions to check order. One test wraps the account
 * server's dispatcher to record and delay tree saves.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.mainComposeRule
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.MachineFav
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.TP
import com.selvalio.ags.data.TreeProjectHub
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.gear.GearHost
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home panel: the favourite machines' tabs, the "Gần đây" tab, the tree project manager. */
@RunWith(RobolectricTestRunner::class)
class HomePanelTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val s = AgentStandIns()
    private lateinit var target: ConvTarget
    private lateinit var client: HostClient
    private val opened = mutableListOf<AGSConversation>()

    @Before fun start() {
        s.start()
        target = s.host.pointApp(s.app, "Máy nhà")
        client = HostClient(s.app, s.session(), target)
    }
    @After fun stop() = s.close()

    private fun show() {
        // Built once outside setContent, so HomePanel and GearHost share one session and the
        // blocking refresh inside s.session() never runs during composition.
        val session = s.session()
        compose.setContent {
            HomePanel(0, session, target, false, {}, { _, c, _ -> opened += c })
            // GearHost hosts the settings sheet that the "Cấu hình" buttons open.
            GearHost(session) {}
        }
    }

    /**
     * fetchSemanticsNode fails unless exactly one node has this text, so the rows compared must
     * have distinct titles.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Keyed by the target's cacheKey and carrying the target itself, so the recent tab can list
     * the chat and open it on this machine.
     */
    private fun remember(c: AGSConversation, p: String) = RecentChatsStore(s.app).remember(
        RecentChat(c.id, c.projectID, p, c.displayTitle, c.agentID, target.cacheKey, target = target))

    @Test
    fun favouriteMachineTabListsItsProjectsAndTheRecentTabOpensAChat() {
        val p = client.createProject("Dự án A")
        val c = client.createConv(p.id, "claude", "Phiên A")
        remember(c, p.name)
        // The machine starts out of favourites, so one toggle adds it and its tab lists its
        // projects.
        MachineFav.toggle(s.app, target.machineKey, "Máy nhà", target)
        show()
        compose.waitForText("Dự án A")
        compose.onNodeWithContentDescription("Gần đây").performClick()
        compose.waitForText("Phiên A")
        compose.onNodeWithText("Phiên A").performClick()
        assertEquals(c.id, opened.single().id)
    }

    @Test
    fun aDarwinHostGetsTheMacIconAndNotTheWindowsOne() {
        // Only the host's OS string decides the kind: "darwin" gives "macos" and "Windows 11"
        // gives "windows".
        assertEquals("macos", osKind("darwin"))
        assertEquals("windows", osKind("Windows 11"))
    }

    @Test
    fun pinsUnpinsAndSortsRecentChats() {
        val p = client.createProject("Dự án A")
        // Both are left stopped, so running state plays no part in the order; "Mới" is remembered
        // last.
        val old = client.createConv(p.id, "claude", "Cũ", start = false)
        val new = client.createConv(p.id, "claude", "Mới", start = false)
        remember(old, p.name); remember(new, p.name)
        show()
        compose.waitForText("Cũ")
        compose.onNodeWithContentDescription("Cấu hình Cũ").performClick()
        compose.waitForText("Ghim lên đầu")
        compose.onNodeWithText("Ghim lên đầu").performScrollTo().performClick()
        // A pin is kept in the account's app settings, under modules, then __pin, then conv, with
        // the conversation id as key and true as value.
        compose.waitFor { s.account.appSettings.optJSONObject("modules")?.optJSONObject("__pin")?.optJSONObject("conv")?.optBoolean("${old.id}") == true }
        compose.waitFor { compose.onAllNodes(hasContentDescription("Đã ghim")).fetchSemanticsNodes().isNotEmpty() }
        // Pinned, the older chat sits above the newer one.
        assertTrue(top("Cũ") < top("Mới"))
        compose.onNodeWithContentDescription("Cấu hình Cũ").performClick()
        compose.waitForText("Bỏ ghim")
        compose.onNodeWithText("Bỏ ghim").performScrollTo().performClick()
        // Unpinning removes the key rather than storing false.
        compose.waitFor { s.account.appSettings.optJSONObject("modules")?.optJSONObject("__pin")?.optJSONObject("conv")?.has("${old.id}") == false }
        compose.onNodeWithText("Sắp xếp").performClick()
        // With the pin gone, sorting puts "Mới", remembered last, back above "Cũ".
        compose.waitFor { top("Mới") < top("Cũ") }
    }

    /** Opens the tree project manager from the second project's menu, once the tree is on. */
    private fun openProjectManager() {
        show()
        // The tree is on only once the host reports the "tree-project" plugin, so that plugin must
        // be added before this call.
        compose.waitFor { TreeProjectHub.isEnabled(target) }
        compose.waitForText("Dự án B")
        // Index 1 is the second project's menu, that of "Dự án B".
        compose.onAllNodes(hasContentDescription("Menu dự án"))[1].performClick()
        compose.onNodeWithText("Sắp xếp").performClick()
        compose.onNodeWithText("Kéo thả để sắp lại").performClick()
        compose.waitForText("Quản lý dự án - Project manager")
    }

    @Test
    fun treeProjectManagerMovesAProjectUnderAnotherAndASubProjectIsCreatedUnderItsParent() {
        s.host.plugins += "tree-project"
        val a = client.createProject("Dự án A")
        val b = client.createProject("Dự án B")
        MachineFav.toggle(s.app, target.machineKey, "Máy nhà", target)
        openProjectManager()
        // Moves B under the project above it, A, which makes B's depth 1.
        compose.onNodeWithContentDescription("Vào dự án trên").performClick()
        assertEquals(1, TreeProjectHub.depth(target, b.id))
        compose.onNodeWithText("Đóng").performClick()
        compose.waitForText("Dự án A")
        // Index 0 is the quick-add button of the first project, A.
        compose.onAllNodes(hasContentDescription("Thêm nhanh"))[0].performClick()
        compose.onNodeWithText("Thêm dự án con").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Con")
        compose.onNodeWithText("Tạo dự án").performClick()
        compose.waitFor { client.projects().any { it.name == "Con" } }
        val child = client.projects().single { it.name == "Con" }
        // The new project lands one level down under A, while A stays at the top level.
        compose.waitFor { TreeProjectHub.depth(target, child.id) == 1 }
        assertEquals(0, TreeProjectHub.depth(target, a.id))
    }

    @Test
    fun anEditMadeWhileTheTreeIsBeingSavedIsSavedAfterIt() {
        s.host.plugins += "tree-project"
        client.createProject("Dự án A")
        val b = client.createProject("Dự án B")
        MachineFav.toggle(s.app, target.machineKey, "Máy nhà", target)
        // The account keeps each tree the app saves; once slow, it answers a save after 3 s, as over a slow network.
        val saved = Collections.synchronizedList(mutableListOf<String>())
        var slow = false
        // The original dispatcher still answers every request, saves included; the wrapper only
        // records and delays.
        val routes = s.account.server.dispatcher
        s.account.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "PUT" || request.path != "/api/app/project-tree") return routes.dispatch(request)
                // The body is read from a clone, so the buffer the original dispatcher reads stays
                // whole.
                saved += JSONObject(request.body.clone().readUtf8()).getJSONObject("tree").toString()
                return routes.dispatch(request).apply { if (slow) setHeadersDelay(3, TimeUnit.SECONDS) }
            }
        }
        openProjectManager()
        val store = TreeProjectHub.store(target)!!
        // Waits until the initial tree save matches the current tree, so no earlier save is still
        // pending once saves turn slow.
        compose.waitFor { saved.lastOrNull() == TP.encodeString(store.tree.value) }
        slow = true
        val before = saved.size
        compose.onNodeWithContentDescription("Vào dự án trên").performClick()
        // The move under A takes effect locally at once, while its save takes 3 s to answer.
        compose.waitFor { saved.size > before } // B under A is on its way to the account ...
        compose.onNodeWithContentDescription("Ra ngoài").performClick() // ... when B is moved out again
        // The move back out shows at once, even while the earlier save has not been answered.
        assertEquals(0, TreeProjectHub.depth(target, b.id))
        // The last tree sent must equal the final tree, so the edit made during the slow save is
        // sent after it.
        compose.waitFor { saved.last() == TP.encodeString(store.tree.value) }
    }
}
