/*
 * Keeps a signed-in user's step counts synced to the cloud while the process lives, driven by
 * process lifecycle events and by changes of the session's user. initApp registers one
 * process-lifecycle observer, and onAppForeground stores the session for it. From there each
 * foreground start runs a single open-time sync and a 10-second loop that records the day log and
 * may send DUA-top ticks. The @Volatile timestamps are shared between these coroutines to
 * rate-limit open syncs, polls and ticks. onStart does nothing to sync until a session has been
 * stored, and onStop ends the loop and resets the tick baseline.
 */
package com.selvalio.ags.ui.wellness

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodic + on-open + foreground-poll cloud sync + DUA-top tick, driven by the process lifecycle.
 */
object HealthSyncManager {
    private const val TAG = "ags.health.sync"

    /**
     * SupervisorJob keeps a failure in one child (observer, open sync or loop) from cancelling the
     * others; the IO dispatcher suits the blocking storage and cloud calls they make.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var sessionRef:     AGSSession? = null
    @Volatile var appRef:         Application? = null
    /**
     * Null means there is no tick baseline yet, so the first loop pass with DUA-top on only
     * records the time and never sends.
     */
    @Volatile var lastAutoMs:     Long?    = null   // in-process DUA-top rate-limit
    @Volatile var lastOpenSyncMs: Long?    = null   // in-process open-sync rate-limit
    @Volatile var lastPollMs:     Long?    = null   // in-process foreground-poll throttle
    /**
     * Empty means no user seen yet; the user observer compares new ids against this to detect a
     * switch of account.
     */
    @Volatile var lastObservedUserId: String = ""

    /**
     * Read and set only inside synchronized(this), so the lifecycle observer is added once however
     * often initApp runs.
     */
    private var lifecycleRegistered = false
    private var userObserverJob: Job? = null
    private var observedSession: AGSSession? = null
    private var openSyncJob: Job? = null
    private var foregroundLoop: Job? = null

    fun currentSession(): AGSSession? = sessionRef

    /** Current user id (remembered as the last WebID), else the last-known WebID while signed in, else "". */
    internal fun resolveWebid(ctx: Context, session: AGSSession?): String {
        // Example: user id "u1" is stored and returned; no user but still signed in returns the
        // stored last WebID; signed out returns "".
        val active = session?.user?.value?.id.orEmpty()
        if (active.isNotEmpty()) {
            HealthProfile.setLastWebid(ctx, active)
            return active
        }
        return if (session?.isSignedIn() == true) HealthProfile.lastWebid(ctx) else ""
    }

    /**
     * StepTracker starts on every call when enabled, because that check comes before the
     * already-registered early return.
     */
    fun initApp(app: Application) {
        synchronized(this) {
            appRef = app
            if (HealthPrefs.enabled(app)) {
                StepTracker.start(app)
            }
            if (lifecycleRegistered) return
            lifecycleRegistered = true
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // Refs are read when the callback fires, so the latest app and session stored
                    // by onAppForeground are used.
                    val a = appRef ?: return
                    if (HealthPrefs.enabled(a)) StepTracker.start(a)
                    val s = sessionRef
                    // Without a stored session only step tracking restarts; no sync or loop
                    // begins.
                    if (s != null) {
                        syncOnAppOpen(a, s)
                        ensureForegroundLoop(a)
                    }
                }

                // Clearing lastAutoMs makes the next foreground session rebuild its tick baseline
                // before any DUA-top send.
                override fun onStop(owner: LifecycleOwner) {
                    foregroundLoop?.cancel()
                    foregroundLoop = null
                    lastAutoMs = null
                    appRef?.let { MinuteLog.flush(it) }
                }
            })
        }
    }

    /**
     * The refs are stored first so lifecycle callbacks and the loop, which reads currentSession(),
     * see this session.
     */
    fun onAppForeground(ctx: Context, session: AGSSession) {
        (ctx.applicationContext as? Application)?.let { appRef = it }
        sessionRef = session
        if (HealthPrefs.enabled(ctx)) StepTracker.start(ctx)
        ensureUserObserver(ctx.applicationContext, session)
        updatePeriodicSchedule(ctx, session)
        syncOnAppOpen(ctx.applicationContext, session)
        ensureForegroundLoop(ctx.applicationContext)
    }

    @Synchronized
    private fun ensureUserObserver(app: Context, session: AGSSession) {
        // Repeat calls with the same session instance and a live collector are no-ops; a different
        // instance cancels the old collector.
        if (observedSession === session && userObserverJob?.isActive == true) return
        observedSession = session
        // Seeded with the current id so a collected value equal to it triggers nothing; only a
        // change to another non-empty id syncs.
        lastObservedUserId = session.user.value?.id.orEmpty()
        userObserverJob?.cancel()
        userObserverJob = scope.launch {
            session.user.collect { u ->
                val id = u?.id.orEmpty()
                when {
                    id.isNotEmpty() && id != lastObservedUserId -> {
                        lastObservedUserId = id
                        HealthProfile.setLastWebid(app, id)
                        updatePeriodicSchedule(app, session)
                        syncOnAppOpen(app, session)
                    }
                    // An empty id while still signed in is ignored; only an actual sign-out clears
                    // the id and re-evaluates the schedule.
                    id.isEmpty() && !session.isSignedIn() -> {
                        lastObservedUserId = ""
                        updatePeriodicSchedule(app, session)
                    }
                }
            }
        }
    }

    /**
     * The schedule decision comes from HealthSyncPolicy, given a consent lookup per WebID; KEEP
     * leaves any existing work as it is.
     */
    fun updatePeriodicSchedule(ctx: Context, session: AGSSession? = sessionRef) {
        val app = ctx.applicationContext
        val s = session
        val webid = s?.user?.value?.id.orEmpty()
        if (webid.isNotEmpty()) HealthProfile.setLastWebid(app, webid)
        val signedIn = s?.isSignedIn() == true
        when (
            HealthSyncPolicy.scheduleAction(
                signedIn, HealthPrefs.enabled(app), webid, HealthProfile.lastWebid(app)
            ) { HealthCloud.consentLevel(app, it) }
        ) {
            HealthSyncPolicy.ScheduleAction.SCHEDULE ->
                HealthSyncWorker.schedule(app, HealthProfile.effectivePollMinutes(app))
            HealthSyncPolicy.ScheduleAction.CANCEL -> HealthSyncWorker.cancel(app)
            HealthSyncPolicy.ScheduleAction.KEEP -> Unit
        }
    }

    fun cancelPeriodic(ctx: Context) {
        HealthSyncWorker.cancel(ctx.applicationContext)
    }

    @Synchronized
    fun syncOnAppOpen(ctx: Context, session: AGSSession) {
        val app = ctx.applicationContext
        if (!HealthPrefs.enabled(app) || !session.isSignedIn()) return
        if (openSyncJob?.isActive == true) return
        openSyncJob = scope.launch {
            runCatching {
                val cloud = HealthCloud(app, session)
                cloud.fetchProfile()
                // The schedule is re-evaluated only after the profile fetch has returned.
                updatePeriodicSchedule(app, session)
                val webid = resolveWebid(app, session)
                // return@launch ends the coroutine here, skipping both today's send and
                // yesterday's catch-up.
                if (webid.isEmpty() || !HealthCloud.canSendSteps(app, webid)) return@launch

                // Each step is wrapped on its own so a sensor or Health Connect failure still lets
                // the send go ahead.
                runCatching { StepTracker.pollCounterOnce(app) }
                runCatching { HealthConnectBridge.load(app) }

                val now = System.currentTimeMillis()
                val (today) = HealthCloud.snapshotDay(now)
                // The larger of the live count and the minute-log sum is used, e.g. 1200 live
                // against 1350 logged gives 1350.
                val phoneNow = maxOf(BestSteps.phone(), MinuteLog.snapshot(app, now).first.values.sum())
                val healthNow = BestSteps.health()
                val lastPhone = HealthCloud.lastSentSensor(app, webid, HealthSource.Phone, today)
                val lastHealth = HealthCloud.lastSentSensor(app, webid, HealthSource.Health, today)

                if (HealthSyncPolicy.shouldSyncTodayOnOpen(
                        now, lastOpenSyncMs, phoneNow, healthNow, lastPhone, lastHealth,
                    )
                ) {
                    val out = cloud.sendBoth(today, webid = webid)
                    // Only a send with results advances the throttle, so an empty send does not
                    // delay the next open-time sync.
                    if (out.sent.isNotEmpty()) lastOpenSyncMs = System.currentTimeMillis()
                }

                val yesterday = HealthSend.dayBefore(today) ?: return@launch
                val yPhone = MinuteLog.loadDay(app, yesterday).first.values.sum()
                // A Health Connect failure counts yesterday's health steps as 0.
                val yHealth = runCatching {
                    HealthConnectBridge.dayPointsFor(app, yesterday).points.values.sum()
                }.getOrDefault(0)
                val yLastPhone = HealthCloud.lastSentSensor(app, webid, HealthSource.Phone, yesterday)
                val yLastHealth = HealthCloud.lastSentSensor(app, webid, HealthSource.Health, yesterday)

                if (HealthSyncPolicy.shouldCatchUpYesterday(yPhone, yHealth, yLastPhone, yLastHealth)) {
                    cloud.sendBoth(yesterday, webid = webid)
                }
            }.onFailure { Log.w(TAG, "syncOnAppOpen error: ${it.message}") }
        }
    }

    @Synchronized
    internal fun ensureForegroundLoop(ctx: Context) {
        if (foregroundLoop?.isActive == true) return
        val app = ctx.applicationContext
        foregroundLoop = scope.launch {
            // The loop also stops by itself once the process drops below STARTED, even without
            // onStop cancelling it.
            while (isActive && ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // While disabled the loop only waits and re-checks, touching no timestamps.
                if (!HealthPrefs.enabled(app)) {
                    delay(10_000L)
                    continue
                }
                StepTracker.start(app)
                MinuteLog.mark(app)
                val now = System.currentTimeMillis()
                val pollMin = HealthProfile.effectivePollMinutes(app)
                val session = currentSession()
                val webid = resolveWebid(app, session)
                val canSend = webid.isNotEmpty() && HealthCloud.canSendSteps(app, webid)

                val pollDue = HealthSend.pollDue(now, lastPollMs, pollMin)
                if (pollDue) {
                    // The poll time is stored before the load, so a failing load is still
                    // throttled until the next poll is due.
                    lastPollMs = now
                    if (canSend) runCatching { HealthConnectBridge.load(app) }
                }
                // The day log is written only when a poll is due and there is step permission or
                // sendable health steps above 0.
                if (pollDue && (StepTracker.hasPermission(app) || (canSend && BestSteps.health() > 0))) {
                    val wellness = WellnessDay.compute(app)
                    val phone = BestSteps.phone()
                    val health = if (canSend) BestSteps.health() else 0
                    // Hourly data comes from Health Connect only when health steps win and are
                    // positive; a failed call records null, otherwise the minute log is used.
                    val hourly = if (canSend && HealthSeries.healthWins(phone, health) && health > 0) {
                        runCatching { HealthConnectBridge.hourlySteps(app, HealthMath.dayKey(now)) }.getOrNull()
                    } else {
                        MinuteLog.hourly(app)
                    }
                    DayLogStore.recordToday(app, wellness, phone, health, hourly)
                }

                // Three states: DUA-top off clears the baseline, the first pass with it on sets
                // the baseline, and later passes may send.
                if (!HealthProfile.duaTop(app)) {
                    lastAutoMs = null
                } else if (lastAutoMs == null) {
                    lastAutoMs = now
                } else if (session != null && canSend) {
                    val openDay = HealthCloud.snapshotDay(now).first
                    val openPhone = BestSteps.phone()
                    val openHealth = BestSteps.health()
                    val openLastP = HealthCloud.lastSentSensor(app, webid, HealthSource.Phone, openDay)
                    val openLastH = HealthCloud.lastSentSensor(app, webid, HealthSource.Health, openDay)
                    if (HealthSend.shouldAutoTick(true, now, lastAutoMs, openPhone, openHealth, openLastP, openLastH)) {
                        // The tick time advances before the send and failures are swallowed, so a
                        // failed send waits for the next tick interval.
                        lastAutoMs = now
                        runCatching { HealthCloud(app, session).sendBoth(openDay, webid = webid) }
                    }
                }
                delay(10_000L)
            }
        }
    }

}
