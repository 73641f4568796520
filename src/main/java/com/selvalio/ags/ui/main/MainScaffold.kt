/*
 * Builds the root shell: a Scaffold whose body switches on an integer tab index, wrapped in a Box
 * that also hosts overlays drawn above it. Those overlays are the expiry gate, the eye-rest veil,
 * the diag sheet, the share dialogs and the tour overlay. The tab index is plain Compose state
 * with several writers: the tab bar, debug intent extras at first composition, TourEngine.tab, the
 * admin re-check, the expiry overlay and the share flow. Effects keyed on sign-in state keep the
 * cached avatar and the admin flag in step with the session.
 */
package com.selvalio.ags.ui.main

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.ShareDest
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.net.BangLenhCapNhat
import com.selvalio.ags.net.HopCapNhatAdmin
import com.selvalio.ags.ui.agent.AgentTab
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.diag.BugReport
import com.selvalio.ags.ui.diag.BugReportAskBanner
import com.selvalio.ags.ui.diag.DiagSheet
import com.selvalio.ags.ui.diag.ShakeDetector
import com.selvalio.ags.ui.expiry.ExpiryOverlay
import com.selvalio.ags.ui.inbox.InboxTab
import com.selvalio.ags.ui.personal.DeviceInfoScreen
import com.selvalio.ags.ui.personal.PersonalTab
import com.selvalio.ags.ui.theme.LocalKeyboardPx
import com.selvalio.ags.ui.theme.rememberImeFallbackPadding
import com.selvalio.ags.ui.theme.rememberKeyboardPx
import com.selvalio.ags.ui.tkd.TietKiemDien
import com.selvalio.ags.ui.tour.TourEngine
import com.selvalio.ags.ui.tour.TourOverlay
import com.selvalio.ags.ui.view.NoteRecorder
import com.selvalio.ags.ui.wellness.EyeRestHost
import com.selvalio.ags.ui.wellness.healthOn
import com.selvalio.ags.ui.zalo.ZaloChatScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MainScaffold(
    session: AGSSession,
    store: AgentServerStore,
    forceMockTree: Boolean = false,
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; pi is then null, every debug flag below is false,
    // and BugReport.onShake receives null.
    val activity = context as? Activity

    // DEBUG-only deep links used by screenshot flows.
    val pi = activity?.intent
    // Each flag needs BuildConfig.DEBUG, so release builds ignore the extras, and `== true` turns
    // a missing intent into false.
    val gotmuxDemo = BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.gotmuxDemo", false) == true
    val seedForm = BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.seedForm", false) == true
    val seedSide = BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.seedSide", false) == true
    val openComposer = BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.openComposer", false) == true
    val forceInbox = BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.seedInbox", false) == true

    // Zalo tab is admin-only; ags.debug.zaloAdmin forces it on.
    val forceZalo = BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.zaloAdmin", false) == true
    // Chat screenshot flows keep the starting tab instead of jumping to Zalo.
    val openChatShot =
        BuildConfig.DEBUG && (
            gotmuxDemo || seedForm || seedSide || openComposer ||
            pi?.getStringExtra("ags.debug.ntShot").isNullOrEmpty() == false
        )
    // Chosen once, since remember keeps later recompositions from rerunning it: 0 agent, 1
    // personal, 2 inbox, 3 admin tab. seedInbox wins over personalTab, and zaloAdmin together with
    // gotmuxDemo still starts on 0.
    var tab by remember { mutableIntStateOf(
        if (forceInbox) TabBarSpec.TAB_INBOX
        else if (BuildConfig.DEBUG && pi?.getBooleanExtra("ags.debug.personalTab", false) == true) TabBarSpec.TAB_PERSONAL
        else if (forceZalo && !openChatShot) TabBarSpec.TAB_ZALO
        else TabBarSpec.TAB_AGENT
    ) }
    val personalNav = rememberNavController()
    val user by session.user.collectAsState()

    // Starts from forceZalo so a forced admin tab can show on the first frame, before the effect
    // below finishes.
    var zaloAdmin by remember { mutableStateOf(forceZalo) }
    LaunchedEffect(user?.id, session.isSignedIn(), forceZalo) {
        zaloAdmin = false // every sign-in state change re-checks before the tab shows
        // Outside DEBUG, and with no force flag, this is always false, so tab 3 is never offered
        // in release builds.
        zaloAdmin = forceZalo ||
            (BuildConfig.DEBUG && session.isSignedIn() &&
                withContext(Dispatchers.IO) { checkZaloAdmin(session, context) })
        // Drops back to tab 0 if the check fails while tab 3 is showing, so the body never stays
        // on a tab that the bar hides.
        if (!zaloAdmin && tab == TabBarSpec.TAB_ZALO) tab = TabBarSpec.TAB_AGENT
    }

    // Avatar: live profile picture first, else the URL cached from a previous
    // sign-in. Signed out resolves to null and the cached one is removed.
    val avatarPrefs = remember { context.getSharedPreferences("ags.tab", Context.MODE_PRIVATE) }
    // Recomputed on every recomposition; a change in value or in sign-in state restarts the effect
    // below.
    val liveAvatar = session.avatarAbsoluteUrl()
    LaunchedEffect(liveAvatar, session.isSignedIn()) {
        if (!session.isSignedIn()) avatarPrefs.edit().remove("avatar").apply()
        else if (!liveAvatar.isNullOrEmpty()) avatarPrefs.edit().putString("avatar", liveAvatar).apply()
    }
    // The cache is read only while signed in. Example: signed in, no live URL, cached "x" gives
    // "x"; signed out with no live URL gives null.
    val avatarUrl = liveAvatar ?: if (session.isSignedIn()) avatarPrefs.getString("avatar", null) else null
    // Example: a display name of "abcdefghijkl@x" becomes "abcdefghijkl" after
    // substringBefore('@'), which is over 10 characters, so the label is "abcdefghij…".
    val personalLabel = remember(user?.id, user?.name, user?.email, session.isSignedIn()) {
        if (!session.isSignedIn()) "Tài khoản"
        else (user?.displayName ?: "Tài khoản").substringBefore('@').let {
            if (it.length > 10) it.take(10) + "…" else it
        }
    }

    // Announces recordings recovered by NoteRecorder from an earlier run.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; zeroing the shared count keeps the toast from
        // showing again when the scaffold is recreated.
        val n = NoteRecorder.pendingRecoverCount
        if (n > 0) {
            NoteRecorder.pendingRecoverCount = 0
            AppToast.show("Đã khôi phục $n bản ghi dở từ lần trước")
        }
    }

    // Device keyboard height, provided to the whole shell.
    val keyboardPx = rememberKeyboardPx()
    // Descendants read the keyboard height through LocalKeyboardPx instead of measuring insets
    // themselves.
    androidx.compose.runtime.CompositionLocalProvider(LocalKeyboardPx provides keyboardPx) {
    // Tour steps may switch tabs.
    LaunchedEffect(TourEngine.tab) {
        // A null TourEngine.tab leaves the current tab unchanged.
        TourEngine.tab?.let { tab = it }
    }
    // The Unit key means the pointer handler is not restarted on recomposition.
    androidx.compose.foundation.layout.Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { watchTourCancel() },
        contentAlignment = Alignment.TopStart,
    ) {
    // Bottom padding fallback when the IME insets are not reported.
    val forceImeFallback = BuildConfig.DEBUG &&
        pi?.getBooleanExtra("ags.debug.forceImeFallback", false) == true
    // Also used by the bottom bar below to judge whether the keyboard is open.
    val imePadding = rememberImeFallbackPadding(forceImeFallback)
    androidx.compose.foundation.layout.Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(bottom = imePadding),
        contentAlignment = Alignment.TopStart,
    ) {
        val otaDebug = BuildConfig.DEBUG &&
            pi?.getBooleanExtra("ags.debug.otaBanner", false) == true
        Column(Modifier.fillMaxSize()) {
        // Update banner above the tabs (DEBUG builds only).
        if (BuildConfig.DEBUG) OTABanner(user?.id, otaDebug)
        // The admin's update command: its red strip once the notice is closed, else its countdown box.
        BangLenhCapNhat()
        HopCapNhatAdmin()
        // weight(1f) gives the Scaffold all the Column height that the update banner leaves.
        Scaffold(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            // The tab bar's visibility depends on whether the keyboard is open.
            bottomBar = {
                val kbOpen =
                    WindowInsets.ime.getBottom(LocalDensity.current) > 0 || imePadding > 0.dp
                if (TabBarSpec.visible(kbOpen)) AgsTabBar(
                    tab, zaloAdmin, personalLabel, avatarUrl, session.isSignedIn(),
                ) { tab = it }
            },
        ) { pad ->
            Box(Modifier.fillMaxSize().padding(pad)) {
                // The else branch covers tab 1 and any other value.
                when (tab) {
                    // The callback sends the user back to tab 0.
                    TabBarSpec.TAB_ZALO -> ZaloChatScreen(session, forceMockTree) { tab = TabBarSpec.TAB_AGENT }
                    TabBarSpec.TAB_INBOX -> InboxTab(session, store, forceMockTree)
                    TabBarSpec.TAB_AGENT -> AgentTab(session, store, forceMockTree)
                    else -> NavHost(
                        navController = personalNav,
                        startDestination = "personal",
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // personalNav is remembered at the top, outside this when, so the
                        // controller is not recreated when the tab changes.
                        composable("personal") {
                            PersonalTab(
                                session,
                                { personalNav.navigate("deviceInfo") },
                                { TourEngine.showHealthSetting() },
                                forceMockTree,
                            )
                        }
                        // Reached through the first PersonalTab callback.
                        composable("deviceInfo") { DeviceInfoScreen() }
                    }
                }
            }
        }
        }
    }

        // Days-expired gate covers every tab except the personal one, which it
        // can switch to.
        if (session.isDaysLocked() && tab != 1) ExpiryOverlay(session) { tab = 1 }

        // Eye-rest veil; `-e ags.debug.seedEyeVeil` forces it and
        // `-e ags.debug.eyeVeilLeft N` sets its remaining time.
        val forceEyeVeil = BuildConfig.DEBUG &&
            pi?.getBooleanExtra("ags.debug.seedEyeVeil", false) == true
        // Null unless the extra is present and positive; 0 or a negative value also gives null.
        val eyeVeilLeft = pi?.takeIf { it.hasExtra("ags.debug.eyeVeilLeft") }
            ?.getIntExtra("ags.debug.eyeVeilLeft", 0)?.takeIf { it > 0 }
        if (forceEyeVeil || healthOn(context)) EyeRestHost(forceEyeVeil, eyeVeilLeft)

        // Bug report: load the stored state, arm the shake detector while the
        // lifecycle is started, and host the diag sheet.
        val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
        // Keyed on Unit, so the stored state loads and the observer is added once; onDispose
        // removes the observer and unregisters the listener.
        DisposableEffect(Unit) {
            BugReport.load(context)
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Can be null on devices without an accelerometer, in which case the listener is never
            // registered.
            val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val detector = ShakeDetector()
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // The detector receives x, y and z for each sample; only a true result opens
                    // the bug report.
                    if (detector.onSample(event.values[0], event.values[1], event.values[2], System.currentTimeMillis())) {
                        BugReport.onShake(activity)
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            // addObserver delivers the events up to the current state, so an already-started owner
            // registers the listener at once; ON_STOP stops the sensor while the app is in the
            // background.
            val obs = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_START && accel != null) {
                    sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI)
                }
                if (e == Lifecycle.Event.ON_STOP) sm.unregisterListener(listener)
            }
            owner.lifecycle.addObserver(obs)
            // Auto-dim runs while the shell is shown (it stays off until its setting is on).
            activity?.let { TietKiemDien.start(it) }
            onDispose { owner.lifecycle.removeObserver(obs); sm.unregisterListener(listener); TietKiemDien.stop() }
        }
        // Dismissing the sheet clears composing, which removes it on the next recomposition.
        if (BugReport.composing) DiagSheet(session, forceMockTree) { BugReport.composing = false }
        // A shake asks (BugReport.asking); picking a kind in the banner opens the sheet above.
        BugReportAskBanner(Modifier.align(Alignment.BottomCenter))

        // Content shared into the app from other apps.
        val shareState = SharePending.pending.collectAsState()
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        val context0 = LocalContext.current
        LaunchedEffect(Unit) {
            shareDebugSeed(context0)
        }
        // Destination choice, then chat picker when no chat was picked yet.
        val pending = shareState.value
        // Reread only when pending?.dest changes, so the picker shows the recent chats as they
        // were at that moment.
        val dests = remember(pending?.dest) {
            RecentChatsStore(context0.applicationContext).items.value
        }
        // Restarts whenever a chat is picked or the pick is cleared.
        androidx.compose.runtime.LaunchedEffect(pending?.picked) {
            pendingShareTimeout(shareState)
        }
        if (pending != null) {
            // The ASK state shows the destination dialog first; the chat picker below appears only
            // after chooseChat.
            if (pending.dest == ShareDest.ASK) {
                ShareDestinationDialog(
                    pending,
                    {
                        // pending was captured before clear(), so the launched handler still has
                        // the shared content while the dialog closes.
                        SharePending.clear()
                        scope.launch { reportShareResult(context0, session, pending) }
                    },
                    { tab = TabBarSpec.TAB_AGENT; SharePending.chooseChat() },
                    { SharePending.clear() },
                )
            } else if (pending.picked == null) {
                // Shown while a destination is set but no chat is picked; choosing one calls pick,
                // and cancelling drops the whole share.
                ShareChatPickerDialog(
                    dests,
                    { s -> SharePending.pick(s) },
                    { SharePending.clear() },
                )
            }
        }

        // Onboarding tour. `-e ags.debug.openTour` opens it and
        // `-e ags.debug.tourShot <step>` parks it at a step (DEBUG only).
        val openTour = BuildConfig.DEBUG &&
            pi?.getBooleanExtra("ags.debug.openTour", false) == true
        // tourShot wins over openTour in the effect below.
        val tourShot = if (BuildConfig.DEBUG) {
            pi?.getStringExtra("ags.debug.tourShot")
        } else null
        LaunchedEffect(openTour, tourShot) {
            runTour(tourShot, openTour)
        }
        // The last child of the outer Box, so it draws above every other layer.
        TourOverlay()
    }
    }
}
