/*
 * Drives the whole Personal tab against AccountServer. It covers sign-in through the browser's
 * redirect, a pull to refresh that lifts the days lock, sign-out, and the entries for feedback
 * history, device info and the tour. start installs the key store stub and starts the server
 * pointed at the app. stop also cancels TourEngine, so that a tour started in one test does not
 * run on into the next.
 */
package com.selvalio.ags.ui.personal

import com.selvalio.ags.mainComposeRule
import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.tour.TourEngine
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import stubs.AndroidKeyStore

/** The Personal tab itself, against the account stand-in (its account out of days). */
@RunWith(RobolectricTestRunner::class)
class PersonalTabTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val account = AccountServer()

    @Before fun start() { AndroidKeyStore.install(); account.start(); account.pointApp(app) }
    @After fun stop() { TourEngine.cancel(); account.close() }

    /**
     * Polls for up to 10 s for any node whose text matches exactly.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signsInShowsTheProfileRefreshesItAndSignsOut() {
        val session = AGSSession(app)
        compose.setContent { PersonalTab(session, {}) }
        compose.onNodeWithText("Chưa đăng nhập").assertExists()
        // The tap starts an activity whose data is the sign-in page's URL.
        compose.onNodeWithText("Đăng nhập").performClick()
        val activity = shadowOf(compose.activity)
        compose.waitUntil(10_000) { activity.peekNextStartedActivity() != null }
        // The browser: the sign-in page answers at once with the app's link.
        val page = activity.nextStartedActivity.dataString!!
        // Redirects are not followed, so the Location header, the app's callback link, can be read
        // and passed to the session as a browser would.
        val link = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        session.handleAuthCallback(Uri.parse(link))
        waitForText(account.email)
        // With no days left, the profile shows its role and the expired label.
        compose.onNodeWithText("Học viên").assertExists()
        compose.onNodeWithText("Hết hạn").assertExists()
        compose.waitUntil(10_000) { // the sign-in's /me is back and its coroutine has ended on the main thread
            // Idling the main looper lets the coroutine finish, and lastCheckAt > 0 shows that a
            // check has completed.
            shadowOf(Looper.getMainLooper()).idle()
            !session.busy.value && session.lastCheckAt > 0
        }

        // Twenty days more on the server: a pull on the list brings them, and the lock goes.
        account.ledger += JSONObject().put("id", 2).put("delta", 20).put("created_ts", System.currentTimeMillis() / 1000)
        // A swipe down from just below the top pulls to refresh, which reads the account again
        // with the new 20-day ledger entry.
        compose.onRoot().performTouchInput { swipeDown(startY = top + 100f, endY = bottom) }
        waitForText("Đã làm mới thông tin")
        // The lock is checked on the session itself, and then the expired label must be gone from
        // the screen.
        compose.waitUntil(10_000) { !session.isDaysLocked() }
        compose.onNodeWithText("Hết hạn").assertDoesNotExist()

        compose.onNodeWithText("Đăng xuất").performClick()
        waitForText("Chưa đăng nhập")
        assertFalse(session.isSignedIn())
    }

    @Test
    fun opensFeedbackHistoryDeviceInfoAndReplaysTheTour() {
        // Signed in by token alone, without refreshMe. The feedback page lists diagLogs, where one
        // entry with code YK-1 is placed.
        val session = AGSSession(app).apply { tokens.accessToken = "tok".also { account.tokens += it } }
        account.diagLogs += JSONObject().put("id", 1).put("code", "YK-1").put("note", "Nút gửi bị che")
        var deviceInfo = 0
        // The device info callback only counts taps, and the tour callback starts
        // TourEngine.showHealthSetting.
        compose.setContent { PersonalTab(session, { deviceInfo++ }, { TourEngine.showHealthSetting() }) }

        compose.onNodeWithText("Ý kiến").performScrollTo().performClick()
        waitForText("YK-1")
        // Going back returns to the tab's list, so the next entry can be found.
        compose.onNodeWithContentDescription("Quay lại").performClick()

        compose.onNodeWithText("Thông tin máy").performScrollTo().performClick()
        // Device info is handed to the callback rather than shown inside the tab.
        assertEquals(1, deviceInfo)

        compose.onNodeWithText("Hướng dẫn nhanh").performScrollTo().performClick()
        // The tour's own steps take their time: it brings the tab back to its list and opens the settings.
        compose.waitUntil(10_000) {
            // Each poll advances the main looper by 200 ms so that the tour's timed steps can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.onAllNodesWithText("Ô nhập prompt").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
