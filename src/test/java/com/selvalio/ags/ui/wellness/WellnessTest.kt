package com.selvalio.ags.ui.wellness

import androidx.activity.ComponentActivity
import com.selvalio.ags.mainComposeRule
import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.selvalio.ags.auth.AGSSession
import java.time.LocalDate
import java.time.ZoneId
import com.selvalio.ags.waitOnMain
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubs.AccountServer
import stubs.AndroidKeyStore
import stubs.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class WellnessTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val account = AccountServer().apply { start() }
    /**
     * today is the first part of snapshotDay for the current time. The later checks use it as the
     * key for day logs, sent data and rank.
     */
    private val today = HealthCloud.snapshotDay(System.currentTimeMillis()).first

    /**
     * The key store is installed before anything can create a session, and the app points at the
     * account stub.
     */
    @Before fun signIn() { AndroidKeyStore.install(); account.pointApp(app); HealthConnectStandIn.install() }
    @After fun stop() = account.close()

    private fun session() = AGSSession(app).also { s ->
        s.tokens.accessToken = "tok-1".also { account.tokens += it }
        runBlocking { s.refreshMe(force = true) }
    }
    /**
     * commit writes the value at once, so consent for user "1" is already visible to the next
     * call.
     */
    private fun consent() = app.getSharedPreferences("ags_health", Context.MODE_PRIVATE).edit().putInt(HealthCloud.consentKey("1"), 1).commit()
    /** 200 more steps counted by the phone in the current minute; returns today's phone steps (the log outlives a test). */
    private fun walk(): Int { MinuteLog.onCounter(app, 10_000f); MinuteLog.onCounter(app, 10_200f); return MinuteLog.snapshot(app).first.values.sum() }
    /** Today's phone steps as the server counts them, at most 250 a minute. */
    private fun capped() = MinuteLog.snapshot(app).first.values.sumOf { minOf(250, it) }

    @Test fun eyeRestVeilCountsDownAndLogsTheRestWhenTurnedOff() {
        // Forcing the veil with 90 seconds left shows "1:30".
        compose.setContent { EyeRestHost(forceShowForShot = true, shotLeftSec = 90) }
        compose.onNodeWithText("1:30").assertExists()
        compose.onNodeWithText("Tắt ngay").performClick()
        compose.onNodeWithText("Nghỉ mắt một chút").assertDoesNotExist()
        // Turning the veil off should log exactly one event for today, with the metric "eye_rest".
        assertEquals(listOf("eye_rest"), HealthEventLog.load(app, today).map { it.metric })
    }

    @Test fun phoneStepCounterCountsFromTheFirstSampleOfTheDay() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { sm.addSensor(it) }
        StepTracker.start(app)
        // Readings of 5,000 and then 5,320 give 320, because counting starts from the day's first
        // sample and not from zero.
        for (v in listOf(5_000f, 5_320f)) sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(v)).build())
        assertEquals(320, StepTracker.steps)
    }

    @Test fun healthConnectReadsTodaysStepsIntoTheDayLog() {
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // A single record of 1,200 steps that begins at local midnight.
        HealthConnectStandIn.install(StepsRecord(midnight, null, midnight.plusSeconds(1), null, 1_200, Metadata.manualEntry()))
        assertEquals(1_200, runBlocking { HealthConnectBridge.load(app) }.todaySteps)
        // Loading also writes the Health Connect count into today's day log.
        assertEquals(1_200, DayLogStore.load(app, today)!!.stepsHealth)
    }

    @Test fun cloudSnapshotGoesOnlyWithConsentAndIsRanked() {
        val cloud = HealthCloud(app, session())
        walk()
        // Without consent, sendSnapshot returns null and the server receives nothing.
        assertNull(runBlocking { cloud.sendSnapshot() })
        assertTrue(account.snapshots.isEmpty())
        consent()
        account.profile.put("dua_top", true)
        // With consent given and racing turned on in the profile, the sent steps equal the capped
        // sum, not the raw one.
        assertEquals(capped(), runBlocking { cloud.sendSnapshot() }!!.steps)
        // With only this user on the server, the expected rank is 1 of 1, with the capped steps.
        assertEquals(HealthCloud.RankInfo(true, 1, 1, capped()), cloud.fetchRank(today))
    }

    @Test fun wellnessSheetSendsTheDayAfterConsent() {
        val steps = walk()
        val s = session()
        compose.setContent { WellnessSheet(s, onDismiss = {}) }
        // The sheet shows today's uncapped phone steps, formatted by dotThousands.
        waitOnMain(30_000) { compose.onAllNodesWithText(HealthSend.dotThousands(steps)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Gửi lên máy chủ").performClick()
        // "Gửi lên máy chủ" opens the consent prompt, and "Đồng ý" accepts it before anything is
        // sent.
        compose.onNodeWithText("Đồng ý").performClick()
        waitOnMain(30_000) { compose.onAllNodesWithText("Đã gửi dữ liệu ${HealthSend.ddMM(today)}").fetchSemanticsNodes().isNotEmpty() }
        // The value recorded as sent for the phone source is the uncapped step total.
        assertEquals(steps, HealthCloud.lastSentSensor(app, "1", HealthSource.Phone, today))
    }

    @Test fun configUploadsTheProfileWhenRacingIsTurnedOn() {
        val s = session()
        compose.setContent { WellnessConfig(s, onBack = {}, onDisabled = {}) }
        compose.onAllNodes(isToggleable())[1].performClick()   // Đua top
        waitOnMain(30_000) { account.profile.optBoolean("dua_top") }
    }

    @Test fun historyListsTheDaysKeptInTheCloud() {
        consent(); walk()
        val s = session()
        // sendBoth runs to completion before the sheet is shown, so the history can list today.
        runBlocking { HealthCloud(app, s).sendBoth(today) }
        compose.setContent { WellnessHistorySheet(s, onDismiss = {}) }
        // The date is today split at '-', reversed and joined with '/', so a-b-c shows as c/b/a.
        waitOnMain(30_000) { compose.onAllNodesWithText(today.split("-").reversed().joinToString("/")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun backgroundSyncSendsTodayThroughASessionOfItsOwn() {
        val steps = walk()
        session(); consent()
        // The signed-in app has run before and kept its user's id: the worker's own session may still be loading /me
        // (its construction starts that call), and then the worker sends for the kept id.
        HealthProfile.setLastWebid(app, "1")
        // Clearing sessionRef makes the worker build a session of its own instead of reusing the
        // one made above.
        HealthSyncManager.sessionRef = null
        WorkManager.initialize(app, Configuration.Builder().build())   // as androidx.startup does in the app
        val work = OneTimeWorkRequest.from(HealthSyncWorker::class.java).also { WorkManager.getInstance(app).enqueue(it) }
        // Polls WorkManager until this request reaches SUCCEEDED.
        waitOnMain(30_000) { WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(steps, HealthCloud.lastSentSensor(app, "1", HealthSource.Phone, today))
    }
}
