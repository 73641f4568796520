/*
 * Holds the app's AGS account session. It logs in with an OAuth authorization code and PKCE
 * through a Custom Tab, stores the access token in TokenStore, and keeps the user profile current
 * through the /me endpoint. signIn saves a verifier and state, and the deep link then reaches
 * handleAuthCallback. handleAuthCallback checks the state, calls exchange, then calls refreshMe
 * and starts the heartbeat. noteAuthBrowserClosed rolls back a pending login only if no callback
 * has begun. Flags such as daysOK, canCallServer and gateReason are read from the latest user
 * value, and each token change here bumps tokenRevision for observers.
 */
package com.selvalio.ags.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.chat.EngineNames
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.data.CloudDevice
import com.selvalio.ags.data.TokenStore
import com.selvalio.ags.debug.CrashDiagLogic
import com.selvalio.ags.net.AgsHttp
import com.selvalio.ags.ui.agent.devicesFetch
import com.selvalio.ags.ui.agent.loadCloudDevices
import java.net.URLEncoder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Session đăng nhập AGS — OAuth PKCE, lưu token, `/me` mỗi 7 phút.
 */
class AGSSession(app: Application) : AndroidViewModel(app) {

    internal val appContext: Context = app.applicationContext
    internal val tokens = TokenStore(appContext)
    /**
     * Parses the token and /me responses; unknown fields are skipped so extra server fields do not
     * break decoding, and lenient mode accepts loosely formatted JSON.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    val http = AgsHttp(appContext, tokens)

    private val _user = MutableStateFlow<AGSUser?>(null)
    val user: StateFlow<AGSUser?> = _user.asStateFlow()
    val accountDeleted = MutableStateFlow(false)

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val errorText: StateFlow<String?> = _error.asStateFlow()

    /** Tăng mỗi lần accessToken đổi. */
    private val _tokenRevision = MutableStateFlow(0)
    /**
     * Observers compare revisions instead of token strings; the counter moves only through
     * notifyTokenChanged, so code that writes tokens.accessToken has to call it for the change to
     * be seen.
     */
    val tokenRevision: StateFlow<Int> = _tokenRevision.asStateFlow()

    private var heartbeat: Job? = null
    /**
     * Wall-clock time of the last successful /me call, or of the debug-token shortcut; it is set
     * back to zero on sign-out, so the next refreshMe is not held back by the 10-second debounce.
     */
    private var lastCheckMs: Long = 0L
    /** Đang gọi /me. */
    private var meInFlight = false

    /**
     * Set by signIn and consumed by handleAuthCallback; cleared when the callback ends, when the
     * tab fails to open, or when noteAuthBrowserClosed rolls back. A non-null state is what
     * isAwaitingAuthCallback reports.
     */
    private var pendingVerifier: String? = null
    private var pendingState: String? = null
    /** Đang xử lý auth callback (đổi mã + /me). */
    private var authCallbackInFlight = false

    /**
     * Carries a message that is shown to the user as is; a message of exactly "cancelled" is
     * swallowed by handleAuthCallback.
     */
    class AuthException(message: String) : Exception(message)

    fun isSignedIn(): Boolean = tokens.accessToken != null
    fun bearerToken(): String? = tokens.accessToken
    /** Absolute avatar URL. null if no avatar / blank. */
    fun avatarAbsoluteUrl(): String? {
        // A missing or blank avatar gives null. Absolute http or https values pass through
        // unchanged, while avatars/7.png and /avatars/7.png both become the fixed portal base plus
        // /avatars/7.png.
        val raw = _user.value?.avatar?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        val path = if (raw.startsWith("/")) raw else "/$raw"
        return "https://portal.example$path"
    }
    val canUseApp: Boolean get() = _user.value?.canUseApp ?: false
    val daysLeft: Int? get() = _user.value?.`package`?.daysLeft

    /** Còn hạn. */
    val daysOK: Boolean
        get() {
            // With no user loaded yet, the account counts as not expired, so nothing locks before
            // /me answers. The user-level flag wins, then the package flag; only when both are
            // null does DaysLockLogic decide from daysLeft.
            val u = _user.value ?: return true
            u.daysOk?.let { return it }
            u.`package`?.daysOk?.let { return it }
            return DaysLockLogic.daysOK(null, u.`package`?.daysLeft)
        }

    /** Chỉ hết hạn mới khoá. */
    fun isDaysLocked(): Boolean = canUseApp && !daysOK

    /** Đã đăng nhập, có quyền dùng app và còn hạn. */
    val canCallServer: Boolean get() = isSignedIn() && canUseApp && daysOK

    /** Caption card Thời hạn. */
    val daysCaption: String?
        get() {
            // Returns null without a package, so there is no caption text; otherwise it hands the
            // package numbers to the companion formatter.
            val pkg = _user.value?.`package` ?: return null
            return daysCaption(pkg.daysLeft, pkg.days, pkg.notStarted)
        }

    /** Lý do cần đăng nhập / upgrade. */
    val gateReason: String?
        get() = when {
            // Order matters: a signed-out state wins even if a stale user is cached, and expiry is
            // checked before the permission message.
            !isSignedIn() -> "Cần đăng nhập tài khoản Sao Mai để dùng tính năng này."
            canUseApp && !daysOK -> "Tài khoản AGS của bạn đã hết hạn sử dụng. Vui lòng gia hạn để tiếp tục."
            !canUseApp -> "Tài khoản chưa được cấp quyền dùng app."
            else -> null
        }

    init {
        // A token left from an earlier run resumes the session at construction: the profile is
        // refreshed at once and the seven-minute heartbeat starts.
        if (isSignedIn()) {
            viewModelScope.launch { refreshMe() }
            startHeartbeat()
        }
    }

    // --- Debug-only (BuildConfig.DEBUG) ---
    fun debugForceExpiredUser() {
        // Ignored in release builds; it swaps in a user whose package ended twenty days ago to
        // show the locked state, without touching the stored token.
        if (!BuildConfig.DEBUG) return
        _user.value = AGSUser(
            id = "0", name = "Tài khoản thử", email = "thu@example.com",
            canUseApp = true, daysOk = false,
            `package` = AGSPackage(
                days = 30, daysLeft = -20, daysOk = false
            ),
        )
    }

    /**
     * Dev bypass — chỉ BuildConfig.DEBUG.
     */
    fun debugForcePersonalUser(mode: String = "ok") {
        if (!BuildConfig.DEBUG) return
        // Storing the debug token makes isSignedIn true, and refreshMe returns early on this
        // token, so the fabricated user below is never replaced by a real /me result.
        tokens.accessToken = DEBUG_PERSONAL_TOKEN
        _error.value = null
        val user = when (mode) {
            "expired" -> AGSUser(
                id = "97", name = "Minh Khoa", email = "minhkhoa@example.com",
                canUseApp = true, daysOk = false,
                `package` = AGSPackage(
                    days = 30, daysLeft = -12, daysOk = false
                ),
            )
            "noperm" -> AGSUser(
                id = "97", name = "Minh Khoa", email = "minhkhoa@example.com",
                canUseApp = false, daysOk = false, `package` = null,
            )
            // /me thiếu days_ok (null).
            "daysOkNull" -> AGSUser(
                id = "97", name = "Minh Khoa", email = "minhkhoa@example.com",
                canUseApp = true, daysOk = null,
                `package` = AGSPackage(
                    days = 30, daysLeft = 12, daysOk = null
                ),
            )
            else -> AGSUser( // ok — gói còn hạn
                id = "97", name = "Minh Khoa", email = "minhkhoa@example.com",
                canUseApp = true, daysOk = true,
                `package` = AGSPackage(
                    days = 30, daysLeft = 12, daysOk = true
                ),
            )
        }
        _user.value = user
        notifyTokenChanged()
    }

    fun debugForceLogin(error: String? = null, busy: Boolean = false) {
        // Resets to the signed-out screen with an optional error and busy flag; unlike signOut, it
        // leaves PTY sessions and engine names alone.
        if (!BuildConfig.DEBUG) return
        tokens.accessToken = null
        _user.value = null
        heartbeat?.cancel(); heartbeat = null
        _error.value = error
        _busy.value = busy
        notifyTokenChanged()
    }

    /** Báo accessToken đã đổi. */
    fun notifyTokenChanged() {
        _tokenRevision.value++
    }

    val lastCheckAt: Long get() = lastCheckMs
    /** Đang chờ deep link auth callback. */
    val isAwaitingAuthCallback: Boolean get() = pendingState != null

    /** Đăng nhập OAuth PKCE qua Custom Tabs. */
    fun signIn(hostActivity: Activity? = null) {
        // A second tap is ignored while a login is pending; after a successful launch, busy stays
        // true until the callback ends or the browser is judged closed.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                // A fresh verifier and state are made for each attempt. The state is compared with
                // the callback's state parameter later; the verifier is sent only in the token
                // exchange, while the authorize URL carries its S256 challenge.
                val verifier = PKCE.verifier()
                val state = PKCE.state()
                pendingVerifier = verifier
                pendingState = state

                val redirect = AGSAuthConfig.redirectURI(appContext)
                // Each key and each value is form-encoded on its own before the pairs are joined
                // with &.
                val q = listOf(
                    "response_type" to "code",
                    "client_id" to AGSAuthConfig.clientID(appContext),
                    "redirect_uri" to redirect,
                    "state" to state,
                    "code_challenge" to PKCE.challenge(verifier),
                    "code_challenge_method" to "S256",
                ).joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
                val authURL = "${AGSAuthConfig.endpoint(appContext, "app/authorize")}?$q"

                val tabs = CustomTabsIntent.Builder().build()
                // Without an Activity, the application context starts the tab, and Android
                // requires FLAG_ACTIVITY_NEW_TASK for that.
                val launchCtx = hostActivity ?: appContext
                if (hostActivity == null) tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tabs.launchUrl(launchCtx, Uri.parse(authURL))
            } catch (e: Exception) {
                // No callback can follow a failed launch, so the pending values are dropped and
                // busy is released here.
                _error.value = e.message ?: "Không mở được trang đăng nhập."
                pendingVerifier = null
                pendingState = null
                _busy.value = false
            }
        }
    }

    /**
     * Login OAuth mở Chrome Custom Tabs — ON RESUME không cancel synchronous (đua với deep link).
     * Chỉ hoàn tác pending nếu sau grace không có callback.
     */
    fun noteAuthBrowserClosed() {
        // Returning to the app can happen just before the deep link arrives. So this waits 300 ms
        // and changes nothing if handleAuthCallback has started by then.
        if (pendingState == null || !_busy.value) return
        viewModelScope.launch {
            delay(300L)
            if (authCallbackInFlight) return@launch
            if (CrashDiagLogic.shouldCancelBusyOnResume(
                    pendingState != null, _busy.value, false, 300L)
            ) {
                pendingVerifier = null
                pendingState = null
                _busy.value = false
            }
        }
    }

    /** Xử lý deep link OAuth callback. */
    fun handleAuthCallback(uri: Uri) {
        viewModelScope.launch {
            // Marking the callback in flight first stops noteAuthBrowserClosed from clearing the
            // pending verifier underneath it.
            authCallbackInFlight = true
            _busy.value = true
            _error.value = null
            try {
                // The checks run in order: a server error parameter, then a missing or mismatched
                // state, then a missing code, then a missing verifier. Any one of them aborts
                // before the network is touched.
                uri.getQueryParameter("error")?.takeIf { it.isNotEmpty() }?.let { throw AuthException(it) }
                val state = uri.getQueryParameter("state")
                if (state == null || state != pendingState) {
                    throw AuthException("Mã trả về không khớp phiên đăng nhập — đã huỷ để an toàn.")
                }
                val code = uri.getQueryParameter("code").takeIf { !it.isNullOrEmpty() }
                    ?: throw AuthException("Máy chủ không trả về mã đăng nhập.")
                val verifier = pendingVerifier ?: throw AuthException("Thiếu mã PKCE — thử đăng nhập lại.")
                // The redirect URI has to match the one sent to authorize, so it is taken from the
                // same config call.
                exchange(code, verifier, AGSAuthConfig.redirectURI(appContext))
                refreshMe()
                startHeartbeat()
            } catch (e: AuthException) {
                if (e.message != "cancelled") _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                // The cleanup runs on every path, success included, so a repeated callback fails
                // the state check instead of running a second exchange.
                pendingVerifier = null
                pendingState = null
                _busy.value = false
                authCallbackInFlight = false
            }
        }
    }

    private suspend fun exchange(code: String, verifier: String, redirect: String) {
        withContext(Dispatchers.IO) {
            val body = """
                {"grant_type":"authorization_code","code":${jsonStr(code)},"code_verifier":${jsonStr(verifier)},"redirect_uri":${jsonStr(redirect)},"client_id":${jsonStr(AGSAuthConfig.clientID(appContext))}}
            """.trimIndent()
            val url = AGSAuthConfig.endpoint(appContext, "api/app/token")
            http.postJsonPublic(url, body).use { resp ->
                val text = resp.body?.string().orEmpty()
                // A non-2xx reply raises AuthException with the status code and at most the first
                // 200 characters of the body.
                if (!resp.isSuccessful) {
                    throw AuthException("Đổi mã lấy token thất bại (HTTP ${resp.code}). ${text.take(200)}")
                }
                val r = json.decodeFromString<TokenResponse>(text)
                tokens.accessToken = r.accessToken
                // A user in the token response is shown at once, and refreshMe, called next,
                // normally replaces it; the revision bump is posted on the main thread.
                r.user?.let { _user.value = it }
                withContext(Dispatchers.Main) { notifyTokenChanged() }
            }
        }
    }

    /**
     * Làm tươi `/me`.
     * Gọi khi khởi động, sau đăng nhập, mỗi 7 phút, và mỗi lần app active.
     */
    suspend fun refreshMe(force: Boolean = false) {
        // Does nothing when signed out; for the debug token it only stamps the check time, so the
        // fake user stays.
        if (tokens.accessToken == null) return
        if (BuildConfig.DEBUG && tokens.accessToken == DEBUG_PERSONAL_TOKEN) {
            lastCheckMs = System.currentTimeMillis()
            return
        }
        // Chặn gọi /me song song trước khi xét debounce 10 giây.
        if (meInFlight) return
        val now = System.currentTimeMillis()
        // Unless force is set, calls within 10 seconds of the last success are skipped: with a
        // check at 100 000 ms, a call at 105 000 is dropped and one at 110 000 goes ahead.
        if (!force && now - lastCheckMs < 10_000L) return
        meInFlight = true
        try {
        withContext(Dispatchers.IO) {
            val url = AGSAuthConfig.endpoint(appContext, "api/app/me")
            http.get(url).use { resp ->
                when (resp.code) {
                    // A 401 or 403 ends the session through signOut on the main thread, then sets
                    // the expiry message, since signOut itself leaves the error untouched.
                    401, 403 -> withContext(Dispatchers.Main) {
                        signOut()
                        _error.value = "Phiên đã hết hạn, đăng nhập lại giúp."
                    }
                    in 200..299 -> {
                        val text = resp.body?.string().orEmpty()
                        val u = json.decodeFromString<AGSUser>(text)
                        _user.value = u
                        // The check time moves only on success, so after a failure or any other
                        // status the next call is not debounced.
                        lastCheckMs = System.currentTimeMillis()
                        EngineNames.refreshFromServer(appContext, this@AGSSession)
                    }
                    else -> Unit
                }
            }
        }
        } catch (_: Exception) {
            // bỏ qua lỗi — phiên được giữ lại
        } finally {
            // Reset in finally, so a failed or cancelled call cannot block later refreshes.
            meInFlight = false
        }
    }

    fun clearError() { _error.value = null }

    /** Debug-only. */
    fun debugForceError(msg: String = "Lỗi thử nghiệm AVD") {
        if (!BuildConfig.DEBUG) return
        _error.value = msg
    }

    fun appBecameActive() {
        // Coming to the foreground triggers a debounced refresh and restarts the heartbeat, so its
        // seven-minute wait starts over.
        if (!isSignedIn()) return
        viewModelScope.launch { refreshMe() }
        startHeartbeat()
    }

    /**
     * Đăng xuất — xoá token + user, dừng mọi phiên PTY pooled.
     */
    fun signOut() {
        // The revision bump comes last, after the token and user are cleared, so observers see the
        // fully signed-out state when they react.
        PtyPool.stopAll()
        tokens.accessToken = null
        _user.value = null
        lastCheckMs = 0
        heartbeat?.cancel(); heartbeat = null
        EngineNames.reset()  // Next sign-in re-seeds.
        notifyTokenChanged()
    }

    /** Máy cloud của tài khoản (`api/app/devices`); rỗng khi lỗi. Gọi ở IO. */
    fun cloudDevices(ctx: Context): List<CloudDevice> = loadCloudDevices(this, ctx)

    /** Máy của tài khoản như [cloudDevices], nhưng HTTP lỗi thì ném ra. Gọi ở IO. */
    fun trustedDevices(ctx: Context): List<CloudDevice> = devicesFetch(this, ctx)

    /** Dừng phiên tạo riêng cho worker: huỷ heartbeat và mọi việc của phiên. */
    fun shutdownTransient() {
        // Cancelling viewModelScope stops the heartbeat and any running refresh or login, and
        // coroutines launched on this session afterwards no longer run.
        heartbeat?.cancel(); heartbeat = null
        viewModelScope.cancel()
    }

    private fun startHeartbeat() {
        // Any earlier loop is cancelled first, so only one heartbeat runs, and the first refresh
        // comes after a full wait rather than at once.
        heartbeat?.cancel()
        heartbeat = viewModelScope.launch {
            while (isActive) {
                delay(420_000L)   // 7 phút
                refreshMe()
            }
        }
    }

    private fun jsonStr(s: String): String {
        // Backslashes are escaped first, because escaping quotes first would leave their new
        // backslashes to be doubled again.
        val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }

    companion object {
        /** Chuỗi bearer dev — chỉ accept khi BuildConfig.DEBUG. */
        const val DEBUG_PERSONAL_TOKEN = "debug-mock-personal"

        /** Phiên dùng riêng cho một lần chạy worker (không có Activity); xong thì [shutdownTransient]. */
        fun createForWorker(app: Application): AGSSession = AGSSession(app)

        /** Caption card "Thời hạn". */
        fun daysCaption(left: Int?, total: Int?, notStarted: Boolean): String? {
            // A package that has not started ignores daysLeft: a total of 30 gives "chưa bắt đầu ·
            // 30 ngày", and no total gives just "chưa bắt đầu".
            if (notStarted) {
                return total?.let { "chưa bắt đầu · $it ngày" } ?: "chưa bắt đầu"
            }
            left?.let {
                // For example, 5 gives "Còn 5 ngày", 0 gives "0 ngày", and −3 gives a minus sign
                // before 3 ngày. A null count falls through to null.
                return when {
                    it > 0 -> "Còn $it ngày"
                    it == 0 -> "0 ngày"
                    else -> "−${abs(it)} ngày"
                }
            }
            return null
        }
    }
}
