package com.selvalio.ags.ui.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.selvalio.ags.BuildConfig
import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.diag.AppToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-of-screen OTA banner (debug builds only).
//  Hidden until a newer build than currentCode is known and not dismissed,
//  then a thin bar with the banner label and an X. Eligibility comes from
//  OTABannerSpec.eligible. Dismiss stores the latest seen id. The poll runs
//  every 30s only while the app is STARTED.
@Composable
internal fun OTABanner(
    userId: String?,
    forceMock: Boolean = false,
    currentCode: Int = 191,
) {
    // DEBUG-ONLY: return before reading any LocalContext/prefs state so a
    // production build composes zero banner machinery.
    if (!BuildConfig.DEBUG) return
    if (!OTABannerSpec.eligible(true, userId, forceMock)) return
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    val prefs = remember { ctx.getSharedPreferences("ags.ota", Context.MODE_PRIVATE) }

    // Restore the cached notice and install status once.
    remember {
        OTANotice.load(ctx)
        OTAInstallStatus.load(ctx)
        true
    }
    // Read from prefs once; later changes go through this state.
    val dismissed = remember { mutableIntStateOf(prefs.getInt("dismissed", 0)) }

    val noticed by OTANotice.latest.collectAsState()
    // forceMock uses a newer id so the banner shows on the first frame;
    // otherwise the larger of the observed and the stored latest id.
    val latest = if (forceMock) currentCode + 1 else maxOf(noticed, prefs.getInt("latest", 0))

    // Live install-status message.
    val installMsg by OTAInstallStatus.message.collectAsState()

    var status by remember { mutableStateOf<String?>(null) }
    // A live install message, once it arrives, replaces the current status.
    LaunchedEffect(installMsg) {
        installMsg?.let { status = it }
    }

    // Reconcile: once the installed build reaches latest, installer messages are stale.
    LaunchedEffect(latest, currentCode) {
        // Installed build has reached latest. Only the three installer messages are cleared; any
        // other status, such as a failure text, stays.
        if (currentCode >= latest) {
            OTAInstallStatus.clearOpened(ctx)
            if (status == "Đã mở trình cài — hoàn tất rồi mở lại app" ||
                status == "Chưa cài xong — bấm lại" ||
                status == "Cài xong — mở lại app nếu chưa"
            ) {
                OTAInstallStatus.clear(ctx)
                status = null
            }
        } else {
            val opened = prefs.getInt("openedInstaller", 0)
            // Only fills an empty status, so a live install message is never overwritten here.
            if (opened == latest && status == null) status = "Đã mở trình cài — hoàn tất rồi mở lại app"
        }
    }

    // 30s poll ONLY while STARTED; runs on Dispatchers.IO so the network call
    // stays off the main thread.
    LaunchedEffect(lifecycleOwner) {
        while (isActive) {
            // The loop keeps ticking in the background but skips the network call until STARTED.
            // The first poll runs immediately.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                withContext(Dispatchers.IO) { OTANotice.pollOnce(ctx, currentCode) }
            }
            delay(30_000)
        }
    }

    // Stale-message recovery (see OTAInstallStatus.staleIfNeeded).
    LaunchedEffect(lifecycleOwner, latest, currentCode) {
        while (isActive) {
            // Restarts when latest or currentCode changes; checks every 2s only while RESUMED.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                OTAInstallStatus.staleIfNeeded(ctx, latest, currentCode)?.let { status = it }
            }
            delay(2_000)
        }
    }

    // The banner only renders when a hash of the known build is stored.
    val shaOk = OTANotice.storedSha(ctx) != null

    // With forceMock, latest is currentCode + 1, e.g. 191 gives 192, so it is always newer.
    val show = OTABannerSpec.visible(true, latest, currentCode, dismissed.intValue)
    // forceMock ignores the hash gate.
    if (!show || (!forceMock && !shaOk)) return

    // Prefer live install status over the default banner text.
    val name = OTANotice.storedVersionName(ctx)
    // Any status, including progress, replaces the default label.
    val label = status ?: OTABannerSpec.label(name, latest)

    Row(
        modifier = Modifier.fillMaxWidth().background(OTABannerSpec.BG),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                // Tap availability follows the current status.
                .clickable(enabled = OTABannerSpec.tapEnabled(status)) {
                    Haptics.tap(view)
                    // This scope ends when the banner leaves composition, which cancels a download
                    // in progress.
                    scope.launch {
                        status = "Đang tải…"
                        // All network/disk work runs off the main thread.
                        val outcome = withContext(Dispatchers.IO) {
                            // The live install info wins; the cached build is
                            // only used if it is installable.
                            val info = OTAInstall.fetchInstallInfo()
                                ?: OTANotice.fetchBuild()?.takeIf { OTABuildParse.canInstall(it) }
                            // With no live info, the stored hash and APK are used and the version
                            // code falls back to latest, so the gate below checks that mix.
                            val sha = info?.sha256 ?: OTANotice.storedSha(ctx)
                            val apk = info?.apk ?: OTANotice.storedApk(ctx)
                            // Gate before any download: without a usable sha256 don't fetch/install.
                            if (!OTABuildParse.canInstall(OTABuildParse.BuildInfo(versionCode = info?.versionCode ?: latest, sha256 = sha, apk = apk))) {
                                OTAInstall.Outcome.Fail("Thiếu sha256 — chưa cài")
                            } else {
                                if (info != null) {
                                    // The stored latest is updated only from live info, before the
                                    // download, so the stored notice matches the build being
                                    // installed.
                                    OTANotice.setLatest(ctx, info.versionCode, info.sha256, info.apk, info.versionName)
                                }
                                var lastPct = -1
                                // Progress callbacks arrive on the IO context; status is written
                                // back through scope.launch, and only when the percent changes.
                                val dl = OTAInstall.download(ctx, apk) { done, total ->
                                    val l = OTABannerSpec.downloadLabel(done, total)
                                    // Percent of the known total, e.g. done 512 of total 2048
                                    // gives 25. With no total or a total of 0 it stays -1, so only
                                    // the first progress callback changes the status.
                                    val pct = if (total != null && total > 0) (done * 100 / total).toInt() else -1
                                    // Update the status only when the percent changes.
                                    if (pct != lastPct) { lastPct = pct; scope.launch { status = l } }
                                }
                                val file = dl.first
                                // A download error message wins over the default text.
                                if (file == null) OTAInstall.Outcome.Fail(dl.second ?: "Tải thất bại")
                                else OTAInstall.verifyAndInstall(ctx, file, sha)
                            }
                        }
                        when (outcome) {
                            is OTAInstall.Outcome.OpenedInstaller -> {
                                val msg = "Đã mở trình cài — hoàn tất rồi mở lại app"
                                // Recording latest lets the reconcile effect restore the installer
                                // message while currentCode is still below latest.
                                OTAInstallStatus.markOpened(ctx, latest)
                                status = msg; AppToast.show(msg)
                            }
                            is OTAInstall.Outcome.NeedUnknownSources -> {
                                val msg = "Cho phép cài từ nguồn này rồi bấm lại"
                                status = msg; OTAInstallStatus.post(ctx, msg); AppToast.show(msg)
                                // Settings open after the message is posted, so the message is
                                // still there when the user returns and taps again.
                                OTAInstall.openUnknownSourcesSettings(ctx)
                            }
                            is OTAInstall.Outcome.Fail -> {
                                status = outcome.message
                                OTAInstallStatus.post(ctx, outcome.message)
                                AppToast.show(outcome.message)
                            }
                        }
                    }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Icon(
            Icons.Filled.Close,
            contentDescription = "Đóng",
            tint = Color.White,
            modifier = Modifier
                .width(40.dp)
                .height(34.dp)
                .clickable {
                    Haptics.select(view)
                    // Written to both state and prefs: the state hides the banner on the next
                    // recomposition, and prefs keep it hidden for this id after a restart.
                    dismissed.intValue = latest
                    prefs.edit().putInt("dismissed", latest).apply()
                }
                .padding(8.dp),
        )
    }
}
