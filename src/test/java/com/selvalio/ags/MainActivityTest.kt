package com.selvalio.ags

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.debug.CrashCatcher
import com.selvalio.ags.service.AgentStatusService
import com.selvalio.ags.ui.diag.BugReport
import com.selvalio.ags.ui.main.OTANotice
import com.selvalio.ags.ui.tour.TourEngine
import com.selvalio.ags.ui.view.NoteRecorder
import com.selvalio.ags.ui.wellness.HealthCloud
import com.selvalio.ags.ui.wellness.MinuteLog
import java.io.File
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The start and the shell around the tabs, run from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h850dp", application = AgsApp::class)
class MainActivityTest {
    /**
     * An empty rule starts no activity: Launch builds MainActivity itself, and the rule only
     * supplies the clock and the node lookups.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by launch(); read by close() and by every helper below.
     */
    private lateinit var app: Launch

    /**
     * The pairs become the Bundle of the launcher intent, so each value must be a type that
     * bundleOf accepts.
     */
    private fun launch(vararg extras: Pair<String, Any>) = Launch(compose, bundleOf(*extras)).also { app = it }
    /** Signed in, then started again from the launcher with [extras] (the sign-in link replaces the launch intent). */
    private fun signedIn(vararg extras: Pair<String, Any>) = launch().apply { signIn(); if (extras.isNotEmpty()) restart(bundleOf(*extras)) }
    /**
     * Matches a whole text exactly, so a toast (listed as "toast: …") or part of a longer text
     * never counts; each call also runs the app for 64 ms.
     */
    private fun shows(text: String) = app.texts().any { it == text }

    @After fun close() = app.close()

    @Test
    fun signInThroughTheBrowserLinkLandsOnTheTabsBehindTheExpiryLock() {
        launch()
        // Before sign-in only the sign-in screen shows.
        assertTrue(shows("Đăng nhập"))
        app.signIn()
        // The session's user must be the one the account server says is signed in.
        assertEquals(app.account.me().getString("id"), app.session.user.value?.id)
        assertFalse(shows("Đăng nhập"))
        assertTrue(shows("Agent") && shows("Inbox"))
        // The account server reports the account out of days: the lock covers the tabs.
        assertTrue(shows("Hết hạn sử dụng"))
    }

    @Test
    fun aRefreshAnswered401SignsOut() {
        signedIn()
        app.account.tokens.clear()
        // The notice channel's next poll hears that the token was revoked and refreshes the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // runUntil returns whether the condition held, so a session still signed in after 30 s
        // fails here.
        assertTrue(app.runUntil { !app.session.isSignedIn() })
        assertTrue(shows("Đăng nhập"))
        assertTrue(shows("Phiên đã hết hạn, đăng nhập lại giúp."))
    }

    @Test
    fun expiryLockHelpRenewAndSignOut() {
        signedIn()
        app.tap("👉 Xem cách tăng thêm ngày dùng AGS")
        // The tap starts a view intent; its data is the help link that the test checks.
        assertEquals("https://vendor.example/tang-ngay", shadowOf(app.activity).nextStartedActivity.dataString)
        // Renew opens the personal tab, which the lock leaves free.
        app.tap("Gia hạn ngay")
        assertFalse(shows("Hết hạn sử dụng"))
        app.tap("Agent")
        app.tap("Đăng xuất")
        assertTrue(app.runUntil { shows("Đăng nhập") })
        assertFalse(app.session.isSignedIn())
    }

    @Test
    fun theTabBarSwitchesTabs() {
        signedIn()
        app.tap("Gia hạn ngay")
        // The account's email is shown only on the personal tab, which marks which tab is open.
        assertTrue(shows("hocvien@example.com")) // the personal tab
        app.tap("Inbox")
        assertFalse(shows("hocvien@example.com"))
        // Every tab but the personal one stays behind the lock.
        assertTrue(shows("Hết hạn sử dụng"))
    }

    @Test
    fun aSharedFileGoesToNotesAndSharedTextToAChat() {
        signedIn()
        // Written under cacheDir/shared, the only folder the "<package>.files" FileProvider
        // serves, per SharedCache.
        val photo = File(app.app.cacheDir, "shared/anh.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        // Without this, FileProvider would resolve against the roots it kept from an earlier
        // test's data directory.
        forgetFileProviderRoots()
        val uri = FileProvider.getUriForFile(app.app, "${app.app.packageName}.files", photo)
        // newIntent hands the share to the running activity, as a share from another app does.
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri))
        app.tap("Ghi chú nhanh")
        assertTrue(app.runUntil { app.account.notes.isNotEmpty() })
        // single() also checks that exactly one note was created.
        val block = app.account.notes.single().getJSONArray("blocks").getJSONObject(0)
        assertEquals("image", block.getString("kind"))
        assertEquals(app.account.media.keys.single(), block.getString("file_id"))
        assertTrue(app.runUntil { "toast: Đã thêm 1 ghi chú" in app.texts() })

        val target = ConvTarget.Direct(app.host.url, "Máy thử")
        val (name, machine, device) = RecentChat.meta(target)
        RecentChatsStore(app.app).remember(RecentChat(7, 1, "Dự án", "Chat hôm qua", "claude", target.cacheKey,
            System.currentTimeMillis(), target, name, machine, device))
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Đoạn văn từ app khác"))
        app.tap("Chat với Agent")
        app.tap("Chat hôm qua")
        // The chat opened for the pick takes the share: its text goes into the composer.
        assertTrue(app.runUntil { SharePending.pending.value == null && "Đoạn văn từ app khác" in app.texts() })
    }

    @Test
    fun theFeedbackSheetSendsItsNote() {
        // Extras open the diagnostics sheet at once, with its kind set to feedback ("gop_y").
        signedIn("ags.debug.openDiag" to true, "ags.debug.diagLoai" to "gop_y")
        app.run(300)
        // onNode fails on more than one match, so the sheet must hold a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("Nút gửi hơi nhỏ")
        app.tap("Gửi")
        assertTrue(app.runUntil { "toast: Đã gửi ý kiến · mã YK-1" in app.texts() })
        val sent = app.account.diagLogs.single()
        assertEquals("gop_y", sent.getString("loai"))
        assertEquals("Nút gửi hơi nhỏ", sent.getString("note"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the shake's capture draws the screen into a bitmap
    fun aShakeAsksAndTheAnswerSendsAReport() {
        // The accelerometer is added before signedIn() starts the activity, so it already exists
        // when the app asks for sensors.
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(SensorManager::class.java)).addSensor(accel)
        signedIn()
        val sensors = shadowOf(app.activity.getSystemService(SensorManager::class.java))
        // Two strong jerks in opposite directions: one shake.
        for (x in listOf(30f, -30f)) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(x, 0f, 0f)).build())
        assertTrue(app.runUntil { BugReport.screen != null }) // the screen captured on the shake, written in the background
        app.tap("Gửi báo lỗi")
        assertTrue(app.runUntil { shows("Ảnh chụp màn") })
        compose.onNode(hasSetTextAction()).performTextInput("Lắc máy để báo")
        app.tap("Gửi")
        assertTrue(app.runUntil { app.account.diagLogs.isNotEmpty() })
        // One report of kind "bao_loi", with the typed note and one picture.
        assertEquals(Triple("bao_loi", "Lắc máy để báo", 1), app.account.diagLogs.single().let { Triple(it.getString("loai"), it.getString("note"), it.getInt("so_anh")) })
        val picture = Base64.getDecoder().decode(app.account.diagLogs.single().getJSONArray("anh").getString(0))
        val screen = app.activity.window.decorView
        // The picture sent is the screen captured on the shake, so its size is the decor view's.
        assertEquals(screen.width to screen.height, BitmapFactory.decodeByteArray(picture, 0, picture.size).let { it.width to it.height })
    }

    @Test
    fun aNoticeShowsOverTheTabsUntilItsButtonAcksIt() {
        // Launched signed out, so both notices wait on the account server before the channel's
        // first poll.
        launch()
        for ((id, text) in listOf(1 to "Máy chủ bảo trì lúc 22 giờ", 2 to "Đã có bản AGS mới")) {
            // Each notice is a "thong_bao" command with its id and text.
            app.account.lenh += JSONObject().put("id", id).put("loai", "thong_bao").put("noi_dung", text)
        }
        app.signIn()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the channel's next poll
        assertTrue(app.runUntil { shows("Máy chủ bảo trì lúc 22 giờ") })
        // Matches the clickable node inside a dialog; onNode needs exactly one.
        app.tap(hasClickAction() and hasAnyAncestor(isDialog())) // its one button
        // The second notice shows only after the first one's button is tapped.
        assertTrue(app.runUntil { shows("Đã có bản AGS mới") })
        // Only notice 1 has been acknowledged so far.
        assertEquals(1, app.account.lenhNhan.single().getInt("id"))
    }

    @Test
    fun theHostsUpdateScheduleIsSavedFromSettings() {
        signedIn() // the Agent tab reads the update info of the machine it has open
        app.tap("Gia hạn ngay")
        // Settings sits on the personal tab, the only one the lock leaves open.
        app.tap("Cấu hình")
        assertTrue(app.runUntil { shows("Cập nhật AGS trên Máy thử") })
        app.tap("Tự cập nhật vào giờ hẹn")
        app.tap("Lưu")
        // Choosing the scheduled update and saving sends "ranh" as the host's che_do.
        assertTrue(app.runUntil { app.host.updates.optString("che_do") == "ranh" })
    }

    @Test
    fun aCrashIsSentOnTheNextStart() {
        signedIn()
        // Calls the installed handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("hỏng giữa chừng"))
        assertTrue(CrashCatcher.pendingCrash(app.app)!!.contains("hỏng giữa chừng"))
        (app.app as AgsApp).onCreate() // the next start of the app
        // Both together: the pending crash is cleared and a debug package reached the station.
        assertTrue(app.runUntil { CrashCatcher.pendingCrash(app.app) == null && app.station.debugPackages.isNotEmpty() })
        val sent = app.account.diagLogs.single()
        assertEquals("bao_loi", sent.getString("loai"))
        assertTrue(sent.getString("text").contains("hỏng giữa chừng"))
        assertTrue(app.station.debugPackages.single().getString("crash").contains("hỏng giữa chừng"))
    }

    @Test
    fun recordingsLeftFromTheLastRunAreRecoveredAtStart() {
        signedIn()
        // A recording folder left in the sessions root, named like a start time.
        val left = File(NoteRecorder.sessionsRoot(app.app), "20250102-0830").apply { mkdirs() }
        File(left, "chunk-000.m4a").writeBytes(ByteArray(9_000) { it.toByte() })
        (app.app as AgsApp).onCreate() // the next start of the app
        // Recovery joins the chunks into rec-out under the folder's name: "20250102-0830" gives
        // "Ghi-am-20250102-0830.m4a", 9,000 bytes from the single chunk, then deletes the folder.
        assertTrue(app.runUntil { File(app.app.filesDir, "rec-out/Ghi-am-20250102-0830.m4a").length() == 9_000L && !left.exists() })
        // The recovery toast is shown by a fresh screen, so the activity starts again.
        app.restart(bundleOf())
        assertTrue(app.runUntil { "toast: Đã khôi phục 1 bản ghi dở từ lần trước" in app.texts() })
    }

    @Test
    fun theDebugBubbleSendsAPackageAndOffersTheStationsBuild() {
        signedIn()
        // The station offers build 192, named 0.4.181.
        app.station.publish(192, "0.4.181")
        app.tap("Gia hạn ngay")
        app.tap("Hiện bong bóng") // the developer's corner of the personal tab
        app.tap("Agent") // the bubble floats above every tab, the lock too
        app.tap(hasContentDescription("debug"))
        app.tap("Gửi debug")
        // Unchecks the screenshot, so only the package is sent.
        app.tap("☑ Gửi kèm ảnh màn hình") // the package alone
        app.tap("Gửi")
        assertTrue(app.runUntil { app.station.debugPackages.isNotEmpty() })
        app.tap(hasContentDescription("debug"))
        app.tap(hasText("Cập nhật app", substring = true))
        assertTrue(app.runUntil { shows("Có bản mới") })
        app.tap("Cập nhật")
        // "Cập nhật" opens the station's APK link in another app.
        assertEquals("${app.station.url}/ags.apk", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun theOtaBannerInstallsThePublishedBuild() {
        signedIn()
        // Publishes 70,000 bytes as build 192 for the banner's poll to find.
        app.station.publishOta(192, "0.4.181", ByteArray(70_000) { (it % 251).toByte() })
        app.restart(bundleOf("ags.debug.otaBanner" to true))
        // "Có bản thử mới — 192 — bấm để cài", with the version's name once the first poll has fetched it
        val offer = Regex("Có bản thử mới — (192|0\\.4\\.181 \\(192\\)) — bấm để cài")
        // On failure, the message lists every text on screen.
        assertTrue(app.texts().toString(), app.runUntil { app.texts().any { offer.matches(it) } })
        app.tap("Gia hạn ngay") // the banner stands above the tabs, under the lock but for the personal tab
        app.tap(hasText("— bấm để cài", substring = true))
        // Install permission is off at first, so the banner asks for it before installing.
        assertTrue(app.texts().toString(), app.runUntil { shows("Cho phép cài từ nguồn này rồi bấm lại") })
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        app.tap("Cho phép cài từ nguồn này rồi bấm lại")
        assertTrue(app.texts().toString(), app.runUntil { "toast: Đã mở trình cài — hoàn tất rồi mở lại app" in app.texts() })
    }

    @Test
    fun anOlderBuildPublishedLaterKeepsTheNewestBuildsHashAndName() {
        signedIn()
        app.station.publishOta(193, "0.4.182", ByteArray(70_000) { (it % 251).toByte() })
        // The hash of build 193, which must stay stored after the older build is published.
        val sha193 = app.station.otaBuild!!.getString("sha256")
        app.restart(bundleOf("ags.debug.otaBanner" to true))
        assertTrue(app.runUntil { OTANotice.storedSha(app.app) == sha193 })
        // The station goes back to 192, still newer than the installed 191; the stored latest stays 193.
        app.station.publishOta(192, "0.4.181", ByteArray(60_000) { (it % 241).toByte() })
        // Counted before restarting, so that the next wait proves the new start polled the
        // station.
        val requests = app.station.server.requestCount
        app.restart(bundleOf("ags.debug.otaBanner" to true))
        assertTrue(app.runUntil { app.station.server.requestCount > requests })
        // The result is not checked: this waits up to 3 s for a change of the stored hash, so that
        // one would be seen by the assertion below.
        app.runUntil(3_000) { OTANotice.storedSha(app.app) != sha193 }
        assertEquals(sha193 to "0.4.182", OTANotice.storedSha(app.app) to OTANotice.storedVersionName(app.app))
    }

    @Test
    fun anAdminsUpdateCommandCountsDownAndRunsNow() {
        signedIn() // the Agent tab watches the machine it has open
        // 600,000 ms is ten minutes, so a few seconds in the countdown reads 9:5x, matching from
        // 9:59 down to 9:50.
        val countdown = { app.texts().any { it.startsWith("Admin yêu cầu cập nhật AGS sau 9:5") } }
        // Command id 7 with its deadline ten minutes from now.
        app.host.lenhCapNhat = 7 to System.currentTimeMillis() + 600_000
        assertTrue(app.runUntil { shows("Máy thử") && countdown() })
        // Closed, the command stays as the red strip above the tabs.
        app.tap("Đóng thông báo")
        // Once the box is closed, the strip offers "Update ngay".
        assertTrue(app.runUntil { !shows("Đóng thông báo") && app.texts().any { it.endsWith(" — bấm để Update ngay") } })
        // A new command shows its box again; "Update ngay" tells the machine to run it now.
        app.host.lenhCapNhat = 8 to System.currentTimeMillis() + 600_000
        assertTrue(app.runUntil { shows("Đóng thông báo") && countdown() })
        app.tap("Update ngay")
        // Only command 8 is asked to run now.
        assertTrue(app.runUntil { app.host.lenhNgay == listOf(8) })
    }

    @Test
    fun theRecordingStatusNotificationShowsItsPhase() {
        // Not signed in: the extra seeds a paused live phase, which starts the status service.
        launch("ags.debug.seedLivePhase" to "paused")
        app.run(100)
        // Robolectric records the service start but does not run it, so the test builds it from
        // that intent.
        val start = shadowOf(app.app).nextStartedService
        assertEquals(AgentStatusService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(AgentStatusService::class.java, start).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Tạm dừng", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification's title gives the phase and its text the number of segments.
        assertEquals("AGS · 2 đoạn", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun theTourPressesThePersonalTabAndATapEndsIt() {
        signedIn("ags.debug.openTour" to true)
        // The tour presses the tab tagged "tab.canhan" on its own.
        assertTrue(app.runUntil { TourEngine.pressed == "tab.canhan" })
        // The tour's next step opens the personal tab, out from under the lock.
        assertTrue(app.runUntil { !shows("Hết hạn sử dụng") })
        assertTrue(TourEngine.running)
        app.tap(hasTestTag("tab.canhan"))
        // A tap by the user on that tab ends the tour.
        assertFalse(TourEngine.running)
    }

    @Test
    fun theDaysStepsGoToTheCloudWhenTheSignedInAppComesToTheFront() {
        val a = ApplicationProvider.getApplicationContext<Application>()
        // Health consent for user "1" is stored before the app starts, so the signed-in app may
        // send steps.
        a.getSharedPreferences("ags_health", Context.MODE_PRIVATE).edit().putInt(HealthCloud.consentKey("1"), 1).commit()
        // Two step-counter readings, logged before sign-in, give the day something to send.
        MinuteLog.onCounter(a, 10_000f); MinuteLog.onCounter(a, 10_200f)
        signedIn()
        assertTrue(app.runUntil { app.account.snapshots.isNotEmpty() })
        // The snapshot is filed under today's day key.
        assertEquals(HealthCloud.snapshotDay(System.currentTimeMillis()).first, app.account.snapshots.first().getString("day"))
    }

    @Test
    fun theEyeRestReminderSwitchedOnCountsTheIntervalPickedAtOnce() {
        signedIn()
        app.tap("🏃‍♂️ Sức khoẻ đua top") // the wellness sheet, from the lock
        app.tap("Cấu hình")
        app.tap("Mặc định 20 phút")
        // Picks the shortest interval, half a minute.
        app.tap("0.5 phút")
        assertTrue(shows("Mỗi 0.5 phút"))
        compose.mainClock.autoAdvance = true // Nhắc phút nghỉ mắt: after the feature's, Đua top's and the four icons' switches
        // Index 6 is the seventh switch, after the six listed: the feature's, Đua top's and the
        // four icons'.
        compose.onAllNodes(isToggleable())[6].performScrollTo().performClick()
        compose.mainClock.autoAdvance = false
        app.run(64)
        // The veil comes after half a minute of the app in front (wall clock), well before a whole one.
        assertTrue(app.runUntil(45_000) { shows("Nghỉ mắt một chút") })
    }
}
