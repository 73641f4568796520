/*
 * Gathers a one-time snapshot of device, chip, memory, storage, display, locale, battery, network
 * and app version into a flat JSONObject and shows each key and value as a line in a scrolling
 * list. The same object is kept for the screen's lifetime and, on button press, posted as indented
 * JSON to the debug hub endpoint. sendReport runs on the IO dispatcher and always returns a status
 * string, which replaces the text shown under the button.
 */
package com.selvalio.ags.ui.personal

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.debug.DebugHub
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Trạm gỡ lỗi ([DebugHub.tramUrl], đặt được qua cài đặt) + `/device-info`. */
private val DEVICE_INFO_ENDPOINT get() = "${DebugHub.tramUrl}/device-info"

/** Màn hình thông tin máy: liệt kê các thông số đã thu thập, bản debug có nút gửi báo cáo. */
@Composable
fun DeviceInfoScreen() {
    val ctx = LocalContext.current
    // remember has no keys, so values such as free RAM or battery are read once when the screen
    // enters composition and are not refreshed while it stays open.
    val info = remember { collectDeviceInfo(ctx) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // LazyColumn items needs a List, so the JSONObject key iterator is copied once; the list order
    // follows the object's own iteration order.
    val keys = remember(info) { info.keys().asSequence().toList() }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Thông tin máy", style = MaterialTheme.typography.titleLarge)
        // The pending text is set before launching so it shows at once; the coroutine then
        // overwrites it with the result, and with repeated taps the last send to finish decides
        // the text.
        Button(
            onClick = { status = "Đang gửi…"; scope.launch { status = sendReport(info) } },
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        ) { Text("Gửi báo cáo máy") }
        // An empty status means nothing has been sent yet, so no line is drawn.
        if (status.isNotEmpty()) Text(status, color = MaterialTheme.colorScheme.primary)
        LazyColumn(Modifier.fillMaxSize()) {
            items(keys) { k ->
                Text(
                    "$k: ${info[k]}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                )
            }
        }
    }
}

fun collectDeviceInfo(ctx: Context): JSONObject {
    val j = JSONObject()
    // ── Định danh máy / chip
    j.put("hang", Build.MANUFACTURER); j.put("thuong_hieu", Build.BRAND)
    j.put("model", Build.MODEL); j.put("thiet_bi", Build.DEVICE); j.put("san_pham", Build.PRODUCT)
    j.put("hardware", Build.HARDWARE); j.put("board", Build.BOARD)
    // The SoC fields exist only from API 31; below that the "soc" key is left out rather than set
    // to a placeholder.
    if (Build.VERSION.SDK_INT >= 31)
        j.put("soc", Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL)
    j.put("android", Build.VERSION.RELEASE); j.put("sdk", Build.VERSION.SDK_INT)
    j.put("ban_va_bao_mat", Build.VERSION.SECURITY_PATCH)
    j.put("build_id", Build.DISPLAY); j.put("fingerprint", Build.FINGERPRINT)
    // os.version can be null, and the empty fallback keeps the key present.
    j.put("kernel", System.getProperty("os.version") ?: "")
    j.put("abi", Build.SUPPORTED_ABIS.joinToString(", "))
    // ── CPU / RAM / bộ nhớ
    j.put("cpu_nhan", Runtime.getRuntime().availableProcessors())
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
    // Bytes become MiB by integer division, e.g. 3,900,000,000 / 1,048,576 = 3719.
    j.put("ram_tong_mb", mi.totalMem / (1024 * 1024))
    j.put("ram_trong_mb", mi.availMem / (1024 * 1024))
    // memoryClass is already given in megabytes, so it is stored unchanged.
    j.put("ram_app_toi_da_mb", am.memoryClass)
    // Storage figures use decimal gigabytes, e.g. 64,000,000,000 bytes / 1e9 gives "64.0"; format
    // follows the default locale's decimal mark.
    val st = android.os.StatFs(android.os.Environment.getDataDirectory().path)
    j.put("bo_nho_tong_gb", "%.1f".format(st.totalBytes / 1e9))
    j.put("bo_nho_trong_gb", "%.1f".format(st.availableBytes / 1e9))
    // ── Màn hình
    val dm = ctx.resources.displayMetrics
    j.put("man_hinh_px", "${dm.widthPixels}x${dm.heightPixels}")
    // density is the px-per-dp factor; the dp size below truncates, e.g. 1080 / 2.75 = 392.7 gives
    // 392.
    j.put("density", dm.density); j.put("dpi", dm.densityDpi)
    // dp (px ÷ density)
    j.put("man_hinh_dp", "${(dm.widthPixels / dm.density).toInt()}x${(dm.heightPixels / dm.density).toInt()}")
    // Tần số quét; trước API 30 hoặc không có display thì ghi 0.
    val refreshHz = if (Build.VERSION.SDK_INT >= 30)
        // A context with no display (the app's own, as the crash report uses) throws instead of giving null.
        (runCatching { ctx.display }.getOrNull()?.refreshRate ?: 0f)
    else 0f
    // A value of 0 means the rate could not be read, either because the API is below 30 or because
    // there is no display.
    j.put("tan_so_quet", refreshHz)
    j.put("co_chu", ctx.resources.configuration.fontScale)
    j.put("ngon_ngu", Locale.getDefault().toLanguageTag())
    j.put("mui_gio", TimeZone.getDefault().id)
    // Only UI_MODE_NIGHT_YES counts as dark, so an undefined night mode reads as false.
    j.put("che_do_toi", (ctx.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)
    // A missing setting yields the default -1, which maps to "?" like any value outside 0 to 2.
    j.put("dieu_huong", when (Settings.Secure.getInt(ctx.contentResolver, "navigation_mode", -1)) {
        0 -> "3 nút"; 1 -> "2 nút"; 2 -> "cử chỉ"; else -> "?" })
    // ── Pin / mạng / phiên bản app
    val bat = ctx.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
    // Registering a null receiver for the sticky battery intent returns the last broadcast without
    // subscribing; a null intent stores -1.
    j.put("pin_phan_tram", bat?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1)
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    // VPN is tested first, so a network that also reports Wi-Fi or cellular transport is labelled
    // as VPN.
    j.put("mang", when {
        caps == null -> "không có"
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) -> "VPN (Tailscale?)"
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Di động"
        else -> "khác" })
    // getPackageInfo throws when the WebView package is absent, which is stored as "?".
    j.put("webview", runCatching {
        ctx.packageManager.getPackageInfo("com.google.android.webview", 0).versionName
    }.getOrDefault("?"))
    // The app's own package is always installed, so this lookup has no fallback.
    j.put("app_version", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
    return j
}

/** Gửi JSON về máy nhận (chỉ ở bản debug).
 *  Lỗi mạng → trả lý do lỗi, không crash app. */
private suspend fun sendReport(info: JSONObject): String = withContext(Dispatchers.IO) {
    // Release builds return here before any connection is opened.
    if (DEVICE_INFO_ENDPOINT.isBlank() || !BuildConfig.DEBUG)
        return@withContext "Tắt ở bản phát hành"
    // Any exception, such as an unknown host, a refused connection or a timeout, becomes a message
    // string, so the coroutine never throws into the UI.
    runCatching {
        val c = (java.net.URL(DEVICE_INFO_ENDPOINT).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            // Both timeouts cap the wait at 8 seconds each before an exception ends the attempt.
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
        }
        val code = try {
            // Writing the body sends the request and reading responseCode waits for the reply;
            // finally disconnects even if either step throws.
            c.outputStream.use { it.write(info.toString(2).toByteArray(Charsets.UTF_8)) }
            c.responseCode
        } finally {
            c.disconnect()
        }
        // Only 2xx counts as success; any other code is shown with its number, e.g. "HTTP 500".
        if (code in 200..299) "Đã gửi ✓" else "Lỗi máy nhận: HTTP $code"
    }.getOrElse { "Không gửi được: ${it.message} (điện thoại đã bật Tailscale chưa?)" }
}
