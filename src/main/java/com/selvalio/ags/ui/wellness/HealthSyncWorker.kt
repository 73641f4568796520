/*
 * Runs as a WorkManager coroutine job that, while health sharing is enabled and an access token
 * exists, polls the step counter, resolves the user id and sends today's and possibly yesterday's
 * step totals through HealthCloud.sendBoth. schedule enqueues it as unique periodic work that
 * needs a network connection, and cancel removes that work. doWork calls cancel itself when the
 * feature is off or no token is stored. It reuses HealthSyncManager's session when one exists, and
 * otherwise builds a session for the run and shuts it down in finally.
 */
package com.selvalio.ags.ui.wellness

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.TokenStore
import java.util.concurrent.TimeUnit

/**
 * Periodic background resync of today/yesterday on a ~poll interval.
 * Uses per-source lastSent keys. No-op when Health is off or logged out.
 */
class HealthSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Without an Application context the run reports success rather than retry.
        val app = applicationContext as? Application ?: return Result.success()
        if (!HealthPrefs.enabled(app)) {
            // Cancelling the unique work stops later periodic runs as well as this one.
            cancel(app)
            return Result.success()
        }
        val tokens = TokenStore(app)
        if (tokens.accessToken.isNullOrBlank()) {
            cancel(app)
            return Result.success()
        }
        // Session created only for this run; shut down when the work ends.
        var transientSession: AGSSession? = null
        try {
            // A failed counter poll is swallowed so the sync still proceeds.
            runCatching { StepTracker.pollCounterOnce(app) }
            val session = HealthSyncManager.currentSession()
                ?: AGSSession.createForWorker(app).also {
                    transientSession = it
                    it.refreshMe(true)
                }
            // Falls back to the stored id when the session has no user or an empty id. Storing the
            // id again below keeps that fallback current.
            val webid = session.user.value?.id.orEmpty().ifEmpty {
                HealthProfile.lastWebid(app)
            }
            if (webid.isEmpty()) return Result.success()
            HealthProfile.setLastWebid(app, webid)
            if (!HealthCloud.canSendSteps(app, webid)) return Result.success()

            runCatching { HealthConnectBridge.load(app) }
                .onFailure { Log.w(TAG, "HC background load skipped: " + it.javaClass.simpleName) }
            val now = System.currentTimeMillis()
            val today = HealthCloud.snapshotDay(now).first
            val yesterday = HealthSend.dayBefore(today)
            val cloud = HealthCloud(app, session)

            // The phone total is the larger of the live reading and the sum of today's minute log.
            // For example, 1200 against a minute sum of 1350 gives 1350.
            val phoneToday = maxOf(BestSteps.phone(), MinuteLog.snapshot(app, now).first.values.sum())
            val healthToday = BestSteps.health()
            val lastPhone = HealthCloud.lastSentSensor(app, webid, HealthSource.Phone, today)
            val lastHealth = HealthCloud.lastSentSensor(app, webid, HealthSource.Health, today)
            // A source triggers a resync only when its count is positive and has no last-sent
            // value or differs from it. Phone 1350 with 1300 last sent triggers; phone 0 with
            // health equal to its last-sent value does not.
            val needTodayResync =
                (phoneToday > 0 && (lastPhone == null || phoneToday != lastPhone)) ||
                    (healthToday > 0 && (lastHealth == null || healthToday != lastHealth))
            if (needTodayResync) cloud.sendBoth(today, webid = webid)

            if (yesterday != null) {
                val ySensor = MinuteLog.loadDay(app, yesterday).first.values.sum()
                // If Health Connect fails for yesterday, its total counts as 0.
                val yHealth = runCatching { HealthConnectBridge.dayPointsFor(app, yesterday).points.values.sum() }
                    .getOrDefault(0)
                val lastYPhone = HealthCloud.lastSentSensor(app, webid, HealthSource.Phone, yesterday)
                val lastYHealth = HealthCloud.lastSentSensor(app, webid, HealthSource.Health, yesterday)
                if (HealthSyncPolicy.shouldCatchUpYesterday(ySensor, yHealth, lastYPhone, lastYHealth)) {
                    cloud.sendBoth(yesterday, webid = webid)
                }
            }
        } catch (t: Throwable) {
            // Any throwable inside the try, including one from sendBoth, asks WorkManager to retry
            // the run.
            Log.w(TAG, "HealthSyncWorker retryable error: " + t.message)
            return Result.retry()
        } finally {
            // Only a session created by this run is shut down, and a shared session stays open.
            transientSession?.shutdownTransient()
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "ags.health.sync"
        const val UNIQUE_NAME = "ags_health_sync"

        fun schedule(ctx: Context, effectivePollMinutes: Int) {
            val period = HealthSyncPolicy.workPeriodMinutes(effectivePollMinutes)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val req = PeriodicWorkRequestBuilder<HealthSyncWorker>(
                period.toLong(),
                TimeUnit.MINUTES,
            )
                .setConstraints(constraints)
                .build()
            // UPDATE applies the new period and constraints to an existing unique work instead of
            // leaving the old request in place.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniquePeriodicWork(
                    UNIQUE_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    req,
                )
        }

        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}
