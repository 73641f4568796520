package com.selvalio.ags.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.personal.collectDeviceInfo
import com.selvalio.ags.util.AgsLog
import com.selvalio.ags.util.str
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * DebugHub — trung tâm gỡ lỗi dùng chung: giữ trạng thái app, kiểm tra bản cập nhật,
 * chụp màn hình và gửi gói dữ liệu gỡ lỗi về trạm PC. Chỉ bật khi `BuildConfig.DEBUG`.
 */
object DebugHub {

    private const val PREFS = "ags.debug.hub"

    // ── bật/tắt bubble (overlay) ──────────────────────────────────────────
    private val _bubbleOn = MutableStateFlow(false)
    val bubbleOn: StateFlow<Boolean> = _bubbleOn.asStateFlow()

    fun init(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _bubbleOn.value = p.getBoolean("bubble_v2", false)
        tram = (p.getString(TRAM_URL_KEY, null) ?: defaultTramURL).trim().ifEmpty { defaultTramURL }
        CrashCatcher.install(ctx)
    }

    fun setBubble(ctx: Context, on: Boolean) {
        _bubbleOn.value = on
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("bubble_v2", on).apply()
    }

    /** Ghi nhận lỗi HTTP gần nhất và ghi log. */
    fun noteHttpError(msg: String) {
        lastHttpError = msg
        AgsLog.e(msg)
    }

    // ── địa chỉ trạm: mặc định, ghi đè qua SharedPreferences [PREFS] khoá [TRAM_URL_KEY] (đọc ở [init]) ──
    const val defaultTramURL = "http://203.0.113.10:8871"
    const val TRAM_URL_KEY = "ags.debug.tramURL"
    @Volatile private var tram = defaultTramURL
    val tramUrl: String get() = tram.trimEnd('/')
    /** Trạm bật chỉ khi build DEBUG và URL không rỗng. */
    val devStationOn: Boolean get() = BuildConfig.DEBUG && tram.isNotBlank()

    // ── trạng thái app (các nguồn sống đẩy vào đây) ──
    // @JvmField: không sinh getter/setter JVM, để các hàm set… dưới đây không trùng chữ ký.
    @JvmField var sessionRef: AGSSession? = null
    @JvmField var serverStore: AgentServerStore? = null
    @JvmField var mockMode = false
    @JvmField var screenName: String = "—"
    @JvmField var openConvId: Int? = null        // id phiên đang mở
    @JvmField var openConvTitle: String? = null
    @JvmField var wsState: String = "Idle"
    @JvmField var wsLastError: String? = null
    var wsReconnects: Int = 0
    @JvmField var termCols: Int = 0; @JvmField var termRows: Int = 0
    var lastHttpError: String? = null  // noteHttpError cũng gán vào đây

    // ── cập nhật APK của chính app ────────────────────────────────────────
    /** Nội dung version.json: {"versionCode":N,"versionName":"0.4.x","apk":URL,"built":ms}. */
    data class RemoteVersion(val versionCode: Int, val versionName: String, val apk: String, val built: Long)

    /** true khi bản trên trạm mới hơn bản đang chạy. */
    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable.asStateFlow()

    /** GET version.json — lỗi hoặc trạm tắt => failure. */
    suspend fun fetchVersion(): Result<RemoteVersion> = withContext(Dispatchers.IO) {
        if (!devStationOn) return@withContext Result.failure(IllegalStateException("trạm dev tắt"))
        runCatching {
            val conn = (URL("$tramUrl/version.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
            }
            conn.inputStream.use { s ->
                val j = JSONObject(String(s.readBytes(), Charsets.UTF_8))
                RemoteVersion(j.optInt("versionCode"), j.str("versionName"),
                    j.str("apk", "$tramUrl/ags.apk"), j.optLong("built"))
            }
        }.onFailure { AgsLog.e("version.json", it) }
    }

    /** Kiểm tra im, tối đa 1 lần/10 phút. */
    suspend fun silentCheckUpdate(ctx: Context) {
        if (!devStationOn) return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - p.getLong("last_ver_check", 0L) < 10 * 60_000L) return
        p.edit().putLong("last_ver_check", now).apply()
        fetchVersion().onSuccess { rv ->
            _updateAvailable.value = rv.versionCode > BuildConfig.VERSION_CODE
            AgsLog.d("silent update: remote=${rv.versionCode} local=${BuildConfig.VERSION_CODE}")
        }
    }

    /** Mở URL APK mới (version.json#apk) bằng Intent VIEW của hệ thống. */
    fun openApk(ctx: Context, apkUrl: String) {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ── ảnh: PixelCopy, ẩn bubble khi chụp ────────────
    /** StateFlow: true khi bubble phải ẩn để ảnh không dính nút gỡ lỗi. */
    private val _hideBubbleForShot = MutableStateFlow(false)
    val hideBubbleForShot: StateFlow<Boolean> = _hideBubbleForShot.asStateFlow()

    @Volatile var ntShot: String? = null
    var chatSearchShot: String? = null

    @Volatile var sandboxShot: Boolean = false
    @Volatile @JvmField var bgLast: String? = null

    fun setSessionRef(s: AGSSession?) { sessionRef = s }
    fun setServerStore(s: AgentServerStore?) { serverStore = s }
    fun setMockMode(on: Boolean) { mockMode = on }
    fun setScreenName(name: String) { screenName = name }
    fun setOpenConvId(id: Int?) { openConvId = id }
    fun setOpenConvTitle(title: String?) { openConvTitle = title }
    fun setWsState(state: String) { wsState = state }
    fun setWsLastError(err: String?) { wsLastError = err }
    fun setTermCols(cols: Int) { termCols = cols }
    fun setTermRows(rows: Int) { termRows = rows }
    fun setBgLast(what: String?) { bgLast = what }

    /** Chụp window của [activity] rồi gửi ảnh JPEG lên trạm. */
    suspend fun captureAndUpload(activity: Activity): Result<String> = withContext(Dispatchers.Main) {
        if (!devStationOn) return@withContext Result.failure(IllegalStateException("trạm dev tắt"))
        _hideBubbleForShot.value = true                  // ẩn nút bubble trước khi chụp
        try {
            delay(80)                                    // chờ 1 nhịp cho overlay biết mà ẩn
            val bytes = withContext(Dispatchers.IO) { captureWindowJpeg(activity) }
                ?: return@withContext Result.failure(Exception("Không chụp được màn hình"))
            runCatching { withContext(Dispatchers.IO) { postBytes("$tramUrl/screenshot", bytes, "image/jpeg") } }
        } finally {
            _hideBubbleForShot.value = false             // luôn trả bubble, kể cả lỗi
        }
    }

    /**
     * Chép window vào bitmap bằng PixelCopy (không được thì vẽ thẳng view), rồi nén JPEG 85.
     * Lỗi hoặc window chưa có kích thước => null.
     */
    private fun captureWindowJpeg(activity: Activity): ByteArray? {
        val window = activity.window ?: return null
        val decor = window.decorView
        val w = decor.width; val h = decor.height
        if (w <= 0 || h <= 0) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        return try {
            val latch = CountDownLatch(1)
            var ok = false
            PixelCopy.request(window, bmp, { r -> ok = (r == PixelCopy.SUCCESS); latch.countDown() },
                Handler(Looper.getMainLooper()))
            latch.await(3, TimeUnit.SECONDS)
            if (!ok) drawView(decor, bmp)                // dự phòng: draw-to-canvas
            ByteArrayOutputStream().use { os ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, os)
                os.toByteArray()
            }
        } catch (t: Throwable) { AgsLog.e("capture", t); null }
        finally { bmp.recycle() }
    }

    private fun drawView(v: View, bmp: Bitmap) {
        v.draw(Canvas(bmp))
    }

    // ── dữ liệu: snapshot → JSON → trạm ──────────────────────────────────
    /** Đóng gói và gửi. [withShot] chụp và gửi kèm ảnh [activity]. */
    suspend fun sendDebugPackage(ctx: Context, activity: Activity?, withShot: Boolean): Result<String> =
        withContext(Dispatchers.IO) {
            if (!devStationOn) Result.failure(IllegalStateException("trạm dev tắt"))
            else runCatching {
                if (withShot && activity != null) {
                    captureAndUpload(activity).onFailure { AgsLog.w("debug kèm ảnh: ${it.message}") }
                }
                val json = buildDebugJson(ctx)
                CrashCatcher.pendingCrash(ctx)?.let {        // crash chờ từ lần trước
                    json.put("crash", it)
                    CrashCatcher.clear(ctx)
                }
                postJson("$tramUrl/debug", json).also { AgsLog.d("debug sent → $it") }
            }
        }

    private fun buildDebugJson(ctx: Context): JSONObject {
        val pm = runCatching {
            if (Build.VERSION.SDK_INT >= 33)
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
            else @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        }.getOrNull()

        val s = sessionRef
        val token = s?.bearerToken()   // ĐỌC NHƯNG CHỈ GỬI ĐỘ DÀI — token không bao giờ rời máy
        return JSONObject()
            .put("app", JSONObject()
                .put("versionName", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("buildType", "debug")
                .put("package", "com.selvalio.ags")
                .put("firstInstall", pm?.firstInstallTime ?: 0L)
                .put("lastUpdate", pm?.lastUpdateTime ?: 0L)
                .put("deviceTime", System.currentTimeMillis()))
            .put("device", collectDeviceInfo(ctx))     // ← tái dùng hàm sẵn có
            .put("env", JSONObject()
                .put("serverURL", AGSAuthConfig.serverURL(ctx))
                .put("clientID", AGSAuthConfig.clientID(ctx))
                .put("redirectURI", AGSAuthConfig.redirectURI(ctx))
                .put("signedIn", s != null && s.isSignedIn())
                .put("user", s?.user?.value?.displayName)
                .put("daysCaption", s?.daysCaption)
                .put("token_len", token?.length ?: 0)
                .put("token_expires", JSONObject.NULL)
                .put("mockMode", mockMode)
                .put("openConv", openConvId).put("openConvTitle", openConvTitle)
                .put("selectedTarget", serverStore?.selected?.value?.let { describeTarget(it) } ?: JSONObject.NULL)
                .put("servers", JSONArray().also { arr ->
                    serverStore?.servers?.value?.forEach {
                        arr.put(JSONObject().put("id", it.id).put("name", it.name)
                            .put("kind", it.kind.name).put("url", it.url)) }
                }))
            .put("state", JSONObject()
                .put("screen", screenName).put("ws", wsState).put("wsLastError", wsLastError)
                .put("wsReconnects", wsReconnects).put("termCols", termCols).put("termRows", termRows))
            .put("net", JSONObject().also { net ->
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                net.put("type", when {
                    caps == null -> "none"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                    else -> "other"
                })
                net.put("vpn", caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
                net.put("lastHttpError", lastHttpError)
            })
            .put("log", JSONArray().also { arr -> AgsLog.snapshot().forEach { arr.put(it) } })
    }

    /** mô tả đích không lộ token. */
    private fun describeTarget(t: ConvTarget): JSONObject = when (t) {
        is ConvTarget.Cloud  -> JSONObject().put("kind", "cloud").put("deviceId", t.deviceId)
        is ConvTarget.Gate   -> JSONObject().put("kind", "gate").put("url", t.baseUrl)
        is ConvTarget.Token  -> JSONObject().put("kind", "token").put("url", t.baseUrl)
        is ConvTarget.Direct -> JSONObject().put("kind", "direct").put("url", t.baseUrl)
    }

    private fun postJson(url: String, obj: JSONObject): String =
        postBytes(url, obj.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun postBytes(url: String, body: ByteArray, contentType: String): String {
        val t0 = System.currentTimeMillis()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Content-Type", contentType)
        }
        conn.outputStream.use { it.write(body) }
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
            ?.toString(Charsets.UTF_8) ?: ""
        AgsLog.http("POST", url.removePrefix(tramUrl), code, System.currentTimeMillis() - t0)
        if (code !in 200..299) throw Exception("HTTP $code $text")
        return JSONObject(text).str("file").ifBlank { text }
    }
}
