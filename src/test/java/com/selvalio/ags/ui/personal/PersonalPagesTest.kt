/*
 * Renders each page of the Personal tab on its own against AccountServer. It checks that each
 * action lands where other code reads it: server overrides in AGSAuthConfig, consent in AIConsent,
 * settings in PromptPrefs, AppPrefs, FileSuggestPrefs and HealthPrefs, and requests on the
 * account, host and debug servers. start installs the key store stub and starts the account server
 * pointed at the app. signedIn builds a session whose token the server accepts and loads its
 * profile before any page is composed. The write observer is created with each test instance and
 * disposed in stop.
 */
package com.selvalio.ags.ui.personal

import com.selvalio.ags.mainComposeRule
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.waitOnMain
import com.selvalio.ags.ui.tools.AIPack
import com.selvalio.ags.ui.tools.ToolModelsView
import java.time.Duration
import com.selvalio.ags.ui.chat.FileSuggestPrefs
import com.selvalio.ags.ui.chat.PromptPrefs
import com.selvalio.ags.ui.wellness.HealthPrefs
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
import stubs.AgsHostServer
import stubs.AndroidKeyStore
import stubs.DebugStation

/** The Personal tab's pages against the account stand-in, whose account is out of days. */
@RunWith(RobolectricTestRunner::class)
class PersonalPagesTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started and pointed at the app before each test, and closed after it.
     */
    private val account = AccountServer()

    // What Compose's global snapshot manager does on a phone (its watcher does not outlive one test here): a state
    // written off the main thread is applied on the main thread; left pending, waitForIdle never sees Compose idle.
    private val applier = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }

    @Before fun start() { AndroidKeyStore.install(); account.start(); account.pointApp(app) }
    @After fun stop() { applier.dispose(); account.close() }

    /**
     * The token is added to the server's accepted tokens before refreshMe runs. runBlocking makes
     * the profile load finish before the page is composed.
     */
    private fun signedIn(): AGSSession = AGSSession(app).also { s ->
        s.tokens.accessToken = "tok".also { account.tokens += it }
        runBlocking { s.refreshMe(force = true) }
    }

    @Test
    fun accountPageShowsTheAccountAndWritesTheServerOverridesThatAuthConfigReads() {
        val session = signedIn()
        val toasts = mutableListOf<String>()
        compose.setContent { AccountPage(session, { toasts += it }, {}) }
        // Tapping the email copies it and reports through the toast callback.
        compose.onNodeWithText(account.email).performClick()
        assertEquals("Đã chép email", toasts.last())
        compose.onNodeWithText("Nâng cao").performScrollTo().performClick()
        // The field shows account.url, the server the app was pointed at. Replacing the text
        // writes the override at once, with no save step.
        compose.onNode(hasSetTextAction() and hasText(account.url)).performTextReplacement("http://127.0.0.1:1")
        assertEquals("http://127.0.0.1:1", AGSAuthConfig.serverURL(app))
        // The client id field is found by its current value. Like the URL, it is stored as soon as
        // it changes.
        compose.onNode(hasSetTextAction() and hasText("ags-android")).performTextReplacement("ags-test")
        assertEquals("ags-test", AGSAuthConfig.clientID(app))
        // Reset clears both overrides, so AGSAuthConfig falls back to its defaults.
        compose.onNodeWithText("Trả về mặc định").performScrollTo().performClick()
        assertEquals(AGSAuthConfig.defaultServerURL, AGSAuthConfig.serverURL(app))
        assertEquals(AGSAuthConfig.defaultClientID, AGSAuthConfig.clientID(app))
    }

    @Test
    fun privacyPageOpensThePolicyAndGivesAndWithdrawsAiConsent() {
        compose.setContent { PrivacyPage {} }
        // The policy opens through an ACTION_VIEW intent.
        compose.onNodeWithText("Chính sách bảo mật").performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://company.example/privacy-policy/", opened.dataString)
        compose.onNodeWithText("Chưa đồng ý").assertExists()
        // Consent is given from a review step, so it takes two taps.
        compose.onNodeWithText("Xem lại").performClick()
        compose.onNodeWithText("Đồng ý").performClick()
        assertTrue(AIConsent.consented(app))
        compose.onNodeWithText("Đã đồng ý").assertExists()
        compose.onNodeWithText("Thu hồi").performClick()
        assertFalse(AIConsent.consented(app))
    }

    @Test
    fun licencesPageShowsTheBundledLicences() {
        compose.setContent { LicensesPage {} }
        compose.onNodeWithText("AndroidX").assertExists()
        // Exactly one node shows this licence name.
        compose.onAllNodesWithText("Apache License 2.0").assertCountEquals(1)
    }

    /** Taps the switch on the row of [label]. */
    private fun toggle(label: String) {
        // Scrolls the label into view and takes its bounds, so that the switch can be matched by
        // row.
        val row = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
        // The toggleable node whose vertical centre lies within the label's top..bottom is the one
        // on the same row. Two such nodes in one row band would make onNode fail.
        compose.onNode(isToggleable() and SemanticsMatcher("beside $label") { it.boundsInRoot.center.y in row.top..row.bottom })
            .performClick()
    }

    @Test
    fun settingsAreKeptWhereTheirUsersReadThemAndResetToDefaults() {
        compose.setContent { SettingsPage {} }
        // The first slider of the page is the prompt's font size.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(18.2f) }
        assertEquals(18f, PromptPrefs.fontSp(app))
        // Each switch starts on, so one tap turns it off.
        toggle("Gửi xong cuộn xuống cuối")
        assertFalse(AppPrefs.followBottomOnSend(app))
        toggle("Bật File suggest")
        assertFalse(FileSuggestPrefs.on(app))
        toggle("Bật tính năng sức khoẻ")
        assertFalse(HealthPrefs.enabled(app))
        toggle("Hiện thanh RAM")
        assertFalse(AppPrefs.ramShow(app))
        compose.onNodeWithText("Trả về mặc định").performScrollTo().performClick()
        // Reset brings the font size back to 25.5 and turns every switch back on.
        assertEquals(25.5f, PromptPrefs.fontSp(app))
        assertTrue(AppPrefs.followBottomOnSend(app) && FileSuggestPrefs.on(app) && HealthPrefs.enabled(app) && AppPrefs.ramShow(app))
    }

    @Test
    fun settingsOfferTheAutoUpdateOfTheMachineBeingWatched() {
        // HostUpdateCenter keeps its state across tests, so it is cleared both before and after
        // this test.
        HostUpdateCenter.clearAll()
        val host = AgsHostServer().apply { start() }
        HostUpdateCenter.watch(app, signedIn(), host.pointApp(app))
        // setContent comes only after mayCauHinh() is non-null, and the page must then show the
        // update row for the watched machine.
        waitOnMain { HostUpdateCenter.mayCauHinh() != null }
        compose.setContent { SettingsPage {} }
        compose.onNodeWithText("Cập nhật AGS trên Máy thử").assertExists()
        HostUpdateCenter.clearAll()
        host.close()
    }

    @Test
    fun ledgerSheetListsTheDaysOfTheAccountAndHowToRenew() {
        val session = signedIn()
        val shown = mutableStateOf(false)
        // LedgerSheet is composed only while shown is true, so turning it off and on again
        // recreates the sheet.
        compose.setContent { if (shown.value) LedgerSheet(session, 0) {} }
        // Under Robolectric the sheet's first read can land while its dialog is still composing its window, and the
        // dialog then never redraws it (as in GearHostTest); the sheet is closed and opened again.
        compose.waitUntil(30_000) {
            shown.value = false; compose.waitForIdle(); shown.value = true
            runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText("Đăng ký gói").fetchSemanticsNodes().isNotEmpty() } }.isSuccess
        }
        compose.onNodeWithText("+30 ngày").assertExists()
        // Tapping renew shows the rule about reaching 0 days.
        compose.onNodeWithText("Gia hạn").performClick()
        compose.onNodeWithText("Về 0 ngày là khóa", substring = true).assertExists()
    }

    @Test
    fun deletingTheAccountTakesTheEmailAndTwoConfirmationsThenSignsOut() {
        val session = signedIn()
        var closed = false
        compose.setContent { DeleteAccountSheet(session) { closed = true } }
        // A wrong email is refused, and the account stays undeleted.
        compose.onNode(hasSetTextAction()).performTextReplacement("someone@else.example")
        compose.onNodeWithText("Xoá tài khoản của tôi").performClick()
        compose.onAllNodesWithText("Email không khớp với tài khoản đang đăng nhập.").onFirst().assertExists()
        assertFalse(account.deleted)
        // The upper-case email is accepted, so the comparison ignores case.
        compose.onNode(hasSetTextAction()).performTextReplacement(account.email.uppercase())
        compose.onNodeWithText("Xoá tài khoản của tôi").performClick()
        // Two confirmations follow the email check.
        compose.onNodeWithText("Tôi thực sự muốn xoá", substring = true).performClick()
        compose.onNodeWithText("Chắc chắn xoá").performClick()
        compose.waitUntil(10_000) { closed }
        // The server's flag and the session's own record of the deletion are both set, and the
        // session has signed out.
        assertTrue(account.deleted && session.accountDeleted.value)
        assertFalse(session.isSignedIn())
        assertNull(session.user.value)
    }

    @Test
    fun deviceInfoReportGoesToTheDebugStation() {
        // Pointed at the app so that DeviceInfoScreen's report reaches this station.
        val station = DebugStation().apply { start(); pointApp(app) }
        compose.setContent { DeviceInfoScreen() }
        compose.onNodeWithText("Gửi báo cáo máy").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Đã gửi ✓").fetchSemanticsNodes().isNotEmpty() }
        // The report sends Build.MODEL under "model", and exactly one report arrives.
        assertEquals(Build.MODEL, station.deviceInfos.single().getString("model"))
        station.close()
    }

    @Test
    fun anAiPackDownloadLeftRunningShowsInstalledOnTheReopenedToolsPage() {
        // AIPack is reset so that no install from another test counts here.
        AIPack.resetForTest()
        val shown = mutableStateOf(true)
        compose.setContent { if (shown.value) ToolModelsView {} }
        compose.onNodeWithText("Cài").performClick()
        // The view is removed while the download runs, then composed again.
        shown.value = false
        compose.waitForIdle()
        shown.value = true
        compose.waitForIdle()
        // Two seconds of main-looper time let the download finish. The new view must then show the
        // installed state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.onNodeWithText("Xoá bộ AI").assertExists()
    }
}
