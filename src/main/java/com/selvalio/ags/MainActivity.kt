/*
 * Hosts the app's single Compose screen and sends incoming intents to the session, the
 * pending-share queue and the debug seeding hooks. The AGSSession view model is created lazily
 * through a factory that passes in the Application, and every handler and the AgsRoot composable
 * share it. On a fresh create, onCreate handles auth, share and debug intents, seeds debug state
 * from extras, and only then calls setContent. Later intents arrive through onNewIntent, which
 * repeats the auth, share and debug handling but not the seeding. The AppToast binding is set in
 * onCreate and onResume and cleared in onDestroy.
 */
package com.selvalio.ags

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.MachineFav
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.debug.CrashCatcher
import com.selvalio.ags.net.QNMediaPrep
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.diag.BugReport
import com.selvalio.ags.ui.nav.AgsRoot
import com.selvalio.ags.ui.theme.AgsTheme
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** AGSSession của activity, tạo qua factory vì cần Application. */
    private val session: AGSSession by viewModels {
        // The factory ignores modelClass and always builds an AGSSession, hence the unchecked
        // cast. It only works because viewModels asks for exactly that type.
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AGSSession(application) as T
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound before any handler runs, because the debug toast and crash paths below call
        // AppToast.show from coroutines launched during onCreate.
        AppToast.bind(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.dark(0),
        )
        // Chỉ xử lý intent lúc tạo lần đầu; các intent sau đi qua onNewIntent.
        if (savedInstanceState == null) {
            // Skipping these on recreation (savedInstanceState non-null) keeps a rotation from
            // replaying the same OAuth callback or offering the same shared content twice.
            handleAuthIntent(intent)
            handleShareIntent(intent) // chia sẻ từ app khác
        }
        if (savedInstanceState == null) handleDebugIntent(intent)

        // In release builds BuildConfig.DEBUG is false, so these flags are always false and every
        // extra below is ignored.
        val debugNoMachine = BuildConfig.DEBUG &&
            intent?.getBooleanExtra("ags.debug.noMachine", false) == true
        val debugForceMain = BuildConfig.DEBUG &&
            intent?.getBooleanExtra("ags.debug.main", false) == true
        // Debug: chọn sẵn một máy chủ sandbox qua extra.
        val sandboxHost = if (BuildConfig.DEBUG) intent?.getStringExtra("ags.debug.sandboxHost") else null
        // True exactly when a host extra was given, and it is passed on to AgsRoot. For example, a
        // host with no name extra is selected with the fallback name and a null device.
        val sandboxShot = sandboxHost != null
        if (BuildConfig.DEBUG) com.selvalio.ags.debug.DebugHub.sandboxShot = sandboxShot
        if (sandboxHost != null) {
            AgentServerStore(applicationContext).select(
                ConvTarget.Direct(
                    sandboxHost,
                    intent?.getStringExtra("ags.debug.sandboxName") ?: "Sandbox 8802",
                    intent?.getStringExtra("ags.debug.sandboxDevice"),
                ),
            )
        }
        // Debug: seed dữ liệu mẫu theo các cờ chụp màn hình.
        if (BuildConfig.DEBUG) {
            com.selvalio.ags.debug.DebugHub.chatSearchShot = intent?.getStringExtra("ags.debug.chatSearchShot")
            com.selvalio.ags.debug.DebugHub.ntShot = intent?.getStringExtra("ags.debug.ntShot")

            val demoT = ConvTarget.Cloud("mock-device", "Máy thử AVD")
            val recentStore = com.selvalio.ags.data.RecentChatsStore(applicationContext)
            // The recent-chat seed runs either on its own flag or for ntShot "01" and "02". Both
            // paths use id 9010 under demoT.cacheKey, so later steps can target that entry.
            if (intent?.getBooleanExtra("ags.debug.seedRecent", false) == true ||
                com.selvalio.ags.debug.DebugHub.ntShot in setOf("01", "02")
            ) {
                // RecentChat.meta splits the target into the three trailing constructor values, so
                // the seeded row matches what a real chat for demoT would store.
                val (sn, mid, dev) = RecentChat.meta(demoT)
                recentStore.remember(RecentChat(9010, 1, "Project 468", "Cuộc chat gần đây", "claude", demoT.cacheKey, System.currentTimeMillis(), demoT, sn, mid, dev))
                // Mở sẵn tab "Gần đây".
                getSharedPreferences("ags.home", MODE_PRIVATE).edit().putString("ags.home.tab", "recent").apply()
            }
            if (com.selvalio.ags.debug.DebugHub.ntShot == "02")
                // Only for "02": the title of entry 9010, seeded just above, is replaced through
                // syncTitles under the same cache key.
                recentStore.syncTitles(demoT.cacheKey, mapOf(9010 to "Chat mẫu ĐÃ ĐỔI (syncTitles)"))
            if (com.selvalio.ags.debug.DebugHub.ntShot in setOf("01", "02"))
                MachineFav.saveLiveOs(applicationContext, mapOf("mock-device" to "mac"))
            if (com.selvalio.ags.debug.DebugHub.ntShot in setOf("03", "04", "05")) {
                // Checking isFav first matters because toggle would otherwise remove the favorite
                // on every second launch with the same flag.
                if (!MachineFav.isFav(applicationContext, "mock-device")) {
                    MachineFav.toggle(applicationContext, "mock-device", "Máy thử AVD", demoT, "mac")
                }
                getSharedPreferences("ags.home", MODE_PRIVATE).edit().putString("ags.home.tab", "fav:mock-device").apply()
            }
            if (com.selvalio.ags.debug.DebugHub.ntShot == "04" || com.selvalio.ags.debug.DebugHub.chatSearchShot == "03")
                // The search history is stored as one newline-joined string, five entries here.
                getSharedPreferences("ags.home", MODE_PRIVATE).edit()
                    .putString("ags.home.chatSearchRecent", "tao video\n5773\nplan\nvoice\nshopee").apply()
            if (com.selvalio.ags.debug.DebugHub.ntShot == "05")
                com.selvalio.ags.ui.agent.TreeFocus.flash(
                    com.selvalio.ags.ui.agent.TreeFocus.convId(demoT.cacheKey, 1, 9002))
            if (intent?.getBooleanExtra("ags.debug.seedHostUpdate", false) == true) {
                // The module list is non-empty only when seedModuleUpdate is also set. Otherwise
                // the seeded Info carries an empty list.
                val mods = if (intent.getBooleanExtra("ags.debug.seedModuleUpdate", false))
                    listOf(com.selvalio.ags.net.HostUpdateLogic.Module("mod-a", "Module A", "2.0"))
                else emptyList()
                com.selvalio.ags.net.HostUpdateCenter.infos[demoT.cacheKey] =
                    com.selvalio.ags.net.HostUpdateLogic.Info("0.9.500", "0.9.999", true, mods)
            }
            if (intent?.hasExtra("ags.debug.collapseHostUpdate") == true)
                getSharedPreferences("ags.native", MODE_PRIVATE).edit()
                    .putBoolean("ags.native.hostUpdateBannerCollapsed",
                        intent.getBooleanExtra("ags.debug.collapseHostUpdate", false)).apply()
            // The error run and the fake update are exclusive. If both extras are true, only the
            // error run is stored because of the else-if.
            if (intent?.getBooleanExtra("ags.debug.hostUpdateError", false) == true)
                com.selvalio.ags.net.HostUpdateCenter.runs[demoT.cacheKey] =
                    com.selvalio.ags.net.SelfUpdateRun().apply { errorText = "Mock: cập nhật hỏng (AVD)" }
            else if (intent?.getBooleanExtra("ags.debug.fakeHostUpdate", false) == true)
                com.selvalio.ags.net.HostUpdateCenter.fakeUpdate(demoT)
            if (intent?.getBooleanExtra("ags.debug.seedModuleBanCu", false) == true)
                com.selvalio.ags.net.HostUpdateCenter.moduleStates[demoT.cacheKey] =
                    com.selvalio.ags.net.ModuleState.Failed("cài xong nhưng máy vẫn báo bản cũ: Module A → 2.0")
            // Seed một nội dung chia sẻ đang chờ, tuỳ chọn mở luôn bước chọn chat.
            if (intent?.getBooleanExtra("ags.debug.seedShare", false) == true ||
                intent?.getBooleanExtra("ags.debug.seedSharePicker", false) == true) {
                val (sn, mid, dev) = RecentChat.meta(demoT)
                recentStore.remember(RecentChat(9010, 1, "Project 468", "Chat mẫu", "claude", demoT.cacheKey, System.currentTimeMillis(), demoT, sn, mid, dev))
                // Clearing first leaves exactly one pending share, so repeated launches do not
                // pile up offers.
                com.selvalio.ags.data.SharePending.clear()
                com.selvalio.ags.data.SharePending.offer("Nội dung chia sẻ thử AVD", emptyList())
                // chooseChat runs only after offer, so the picker opens with the seeded content
                // already pending.
                if (intent.getBooleanExtra("ags.debug.seedSharePicker", false))
                    com.selvalio.ags.data.SharePending.chooseChat()
            }
            if (intent?.hasExtra("ags.debug.collapseConvTitle") == true)
                getSharedPreferences("ags.native", MODE_PRIVATE).edit()
                    .putBoolean("ags.native.convTitleCollapsed", intent.getBooleanExtra("ags.debug.collapseConvTitle", false)).apply()
            // Khởi động dịch vụ trạng thái với pha chỉ định, sau khi cửa sổ đã sẵn sàng.
            intent?.getStringExtra("ags.debug.seedLivePhase")?.let { phase ->
                val ctx: Context = applicationContext
                window.decorView.post {
                    // Each named phase starts the service with a stopped chronometer. Any other
                    // value, including a typo, falls through to the recording variant with the
                    // chronometer argument left at its default.
                    when (phase) {
                        "interrupted" -> com.selvalio.ags.service.AgentStatusService.start(ctx, "Bị gián đoạn — sẽ ghi tiếp", "AGS · 1 đoạn", "interrupted", chronometerRunning = false)
                        "paused" -> com.selvalio.ags.service.AgentStatusService.start(ctx, "Tạm dừng", "AGS · 2 đoạn", "paused", chronometerRunning = false)
                        "finishing" -> com.selvalio.ags.service.AgentStatusService.start(ctx, "Đang ghép bản ghi", "AGS · 3 đoạn", "finishing", chronometerRunning = false)
                        else -> com.selvalio.ags.service.AgentStatusService.start(ctx, "Đang ghi", "AGS · 2 đoạn", "recording")
                    }
                }
            }
        }
        // Debug: prepare() một file rồi log kích thước trước/sau, tên và thời gian xử lý.
        if (BuildConfig.DEBUG) intent?.getStringExtra("ags.debug.prepMedia")?.let { path ->
            Thread {
                // The work runs on a plain thread so prepare() stays off the main thread.
                // runCatching turns a failure into an err= entry in the log instead of crashing
                // the thread.
                val f = File(path)
                val t0 = System.currentTimeMillis()
                val r = runCatching { QNMediaPrep.prepare(applicationContext, f, f.name) }
                // On failure both the output size and name print as null. On success first is the
                // output File and second its name.
                Log.i("AGSPREP", "src=${f.length()}B -> ${r.getOrNull()?.first?.length()}B " +
                    "name=${r.getOrNull()?.second} err=${r.exceptionOrNull()} ${System.currentTimeMillis() - t0}ms")
            }.start()
        }
        // Debug: ép các trạng thái phiên trước khi dựng UI.
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("ags.debug.expired", false) == true)
            // These run before setContent, so the first composition of AgsRoot already sees the
            // forced session state.
            session.debugForceExpiredUser()
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("ags.debug.accountDeleted", false) == true)
            session.accountDeleted.value = true
        // Debug: mở sẵn form góp ý / báo lỗi.
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("ags.debug.openDiag", false) == true) {
            BugReport.loaiChon = intent.getStringExtra("ags.debug.diagLoai") ?: "bao_loi"
            BugReport.composing = true
        }
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("ags.debug.openDiagAsk", false) == true) BugReport.asking = true
        if (BuildConfig.DEBUG && (intent?.getBooleanExtra("ags.debug.seedPersonal", false) == true ||
                intent?.hasExtra("ags.debug.personalUser") == true))
            // If only seedPersonal is set, the user value defaults to "ok".
            session.debugForcePersonalUser(intent.getStringExtra("ags.debug.personalUser") ?: "ok")
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("ags.debug.rootError", false) == true)
            session.debugForceError(intent.getStringExtra("ags.debug.rootErrorMsg") ?: "Lỗi thử nghiệm AVD")
        // Debug: ép màn đăng nhập, tuỳ chọn kèm lỗi hoặc trạng thái bận.
        if (BuildConfig.DEBUG && (intent?.getBooleanExtra("ags.debug.login", false) == true ||
                intent?.hasExtra("ags.debug.loginError") == true ||
                intent?.getBooleanExtra("ags.debug.loginBusy", false) == true))
            // Any one of the three extras forces the login screen. The error string may be null,
            // and busy defaults to false.
            session.debugForceLogin(
                intent.getStringExtra("ags.debug.loginError"),
                intent.getBooleanExtra("ags.debug.loginBusy", false),
            )
        // Debug: ghi một crash giả rồi thử gửi, báo kết quả qua toast và mở form báo lỗi.
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("ags.debug.seedCrash", false) == true) {
            // The pending record is a timestamp line followed by a stack-trace-like body, written
            // synchronously before the coroutine tries to flush it.
            CrashCatcher.writePending(applicationContext,
                System.currentTimeMillis().toString() +
                "\njava.lang.RuntimeException: mock văng app 5b\n\tat ags.Mock.crash(Unknown Source)")
            lifecycleScope.launch {
                // Whatever flushPending returns, the bug report form opens afterwards with type
                // "bao_loi". The result only picks between the "sent" and "saved" toast texts.
                val ok = CrashCatcher.flushPending(applicationContext)
                AppToast.show(
                    if (ok) "Đã gửi " + com.selvalio.ags.debug.CrashDiagLogic.crashNote()
                    else "Đã ghi " + com.selvalio.ags.debug.CrashDiagLogic.crashNote() +
                        " (chờ đăng nhập để gửi Ý kiến)")
                BugReport.composing = true
                BugReport.loaiChon = "bao_loi"
            }
        }

        setContent {
            AgsTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The three debug flags computed above are passed straight through. In release
                    // builds they are all false.
                    AgsRoot(session, forceMainForShot = debugForceMain, noMachineForShot = debugNoMachine, sandboxForShot = sandboxShot)
                }
                // Toast toàn cục, vẽ đè lên nội dung.
                com.selvalio.ags.ui.diag.AppToastHost()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // để getIntent() trả về intent mới
        // Unlike onCreate, there is no savedInstanceState guard here, so each new intent is
        // handled exactly once as it arrives.
        handleAuthIntent(intent)
        handleShareIntent(intent)
        // Only the toast and inbox hooks run for later intents. The seeding extras read in
        // onCreate are not re-applied.
        if (BuildConfig.DEBUG) handleDebugIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Binding again on each resume keeps AppToast pointing at this activity after it returns
        // to the foreground.
        AppToast.bind(this)
        session.appBecameActive()
        session.noteAuthBrowserClosed()
        com.selvalio.ags.ui.wellness.HealthSyncManager.onAppForeground(this, session)
        // The update check runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-check.
        lifecycleScope.launch { com.selvalio.ags.debug.DebugHub.silentCheckUpdate(applicationContext) }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so nothing shows a toast through a destroyed activity.
        AppToast.bind(null)
        super.onDestroy()
    }

    private fun handleAuthIntent(intent: Intent?) {
        // Intents without a data Uri, such as share or launcher intents, stop here.
        val data = intent?.data ?: return
        if (data.scheme == "ags" &&
            (data.host == "auth" || data.path?.startsWith("/callback") == true ||
                data.toString().contains("auth/callback"))
        ) {
            session.handleAuthCallback(data)
        }
    }

    /**
     * Cờ debug: seed hộp thư và phát toast thử, có thể lặp nhiều lần liên tiếp và hoãn khi bật formAutoFullscreen.
     */
    private fun handleDebugIntent(intent: Intent?) {
        // This guard repeats the callers' DEBUG check, so the method does nothing in release
        // builds even if someone calls it directly.
        if (!BuildConfig.DEBUG || intent == null) return
        if (intent.getBooleanExtra("ags.debug.seedInbox", false))
            com.selvalio.ags.data.AgsInbox.ensure(this).seedMock()
        val msg = intent.getStringExtra("ags.debug.toast")
        // Any exception while reading the extra becomes a burst of 0, which shows the toast a
        // single time.
        val burst = runCatching { intent.getIntExtra("ags.debug.toastBurst", 0) }.getOrDefault(0)
        Log.i("AppToast", "debugIntent toast=${msg?.take(40)} burst=$burst fs=${intent.getBooleanExtra("ags.debug.formAutoFullscreen", false)}")
        // The log line above runs even without a message, so empty intents still leave a trace.
        if (msg.isNullOrBlank()) return
        // With formAutoFullscreen set, the toasts start 2500 ms later.
        val delayMs = if (intent.getBooleanExtra("ags.debug.formAutoFullscreen", false)) 2500L else 0L
        lifecycleScope.launch {
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs)
            // A burst of 0 or 1 shows the plain message once. A burst of 3 shows "msg (1/3)", "msg
            // (2/3)" and "msg (3/3)", 120 ms apart.
            if (burst <= 1) AppToast.show(msg)
            else for (i in 1..burst) { AppToast.show("$msg ($i/$burst)"); kotlinx.coroutines.delay(120) }
        }
    }

    /**
     * Nhận text/file chia sẻ từ app khác (ACTION_SEND / ACTION_SEND_MULTIPLE) và xếp vào [SharePending].
     */
    private fun handleShareIntent(intent: Intent?) {
        // Only the two send actions are handled. Every other action leaves SharePending untouched.
        if (intent == null) return
        when (intent.action) {
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                @Suppress("DEPRECATION")
                val uri = intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
                // listOfNotNull turns a text-only share into an empty Uri list, so offer always
                // gets a list, never null.
                SharePending.offer(text, listOfNotNull(uri))
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                @Suppress("DEPRECATION")
                val uris = intent.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM).orEmpty()
                SharePending.offer(text, uris)
            }
        }
    }
}
