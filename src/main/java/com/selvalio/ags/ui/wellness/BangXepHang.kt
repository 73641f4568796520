/*
 * Shows a full-screen dialog with a title row, a "Xong" button that calls onDismiss, and a content
 * area below it. For the DuongDua board, a one-time effect fetches the device list with the
 * session's HTTP client and picks an online device id with chonMayDuongDua. Only after that does
 * it mark the search as tried. The content area shows a waiting message until then,
 * HostXplayerWebView for the chosen device once one is found, or otherwise a plain WebView loading
 * HealthSend.walk4lifeUrl. For any other board, tried starts true and device stays null, so the
 * external page loads at once.
 */
package com.selvalio.ags.ui.wellness

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.agent.parseDevices
import com.selvalio.ags.ui.xvid.HostXplayerWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bảng xếp hạng Walk4life / Đường đua: tiêu đề + nút "Xong" + nội dung trang.
 * Walk4life là trang ngoài → WebView trần. Đường đua mở qua `HostXplayerWebView` với phiên AGS —
 * lấy deviceId của máy trực tuyến qua `api/app/devices`.
 */
@Composable
fun BangXepHangDialog(
    session: AGSSession,
    day: String,
    bxh: HealthSend.BangXepHang,
    viewerToken: String?,
    preferredDevice: String?,
    onDismiss: () -> Unit,
) {
    val isRace = bxh == HealthSend.BangXepHang.DuongDua
    val ctx = LocalContext.current
    // Walk4life tải ngay; Đường đua chờ tìm deviceId trước.
    var tried by remember { mutableStateOf(!isRace) }
    var device by remember { mutableStateOf<String?>(null) }

    if (isRace) {
        // Keyed on Unit, so the fetch runs once while the dialog stays in composition and is not
        // repeated if preferredDevice changes later.
        LaunchedEffect(Unit) {
            val list =
                withContext(Dispatchers.IO) {
                    // Any thrown exception, a non-successful response or a missing body ends as an
                    // empty list. chonMayDuongDua then returns null, and the dialog falls back to
                    // the external page.
                    runCatching {
                        session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
                            if (r.isSuccessful) parseDevices(r.body?.string() ?: "") else emptyList()
                        }
                    }.getOrElse { emptyList() }
                }
            // device is written before tried, so the recomposition triggered by tried becoming
            // true already sees the chosen id.
            device = chonMayDuongDua(list, preferredDevice)
            tried = true
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .systemBarsPadding()
                .testTag("màn bảng xếp hạng Walk4life / Đường đua"),
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The race title stays while searching or once a device is found. If the search
                // ends with no device, the title switches to "Walk4life" to match the fallback
                // content.
                Text(
                    if (isRace && (!tried || device != null)) "Đường Đua" else "Walk4life",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 17.sp,
                )
                Text(
                    "Xong",
                    modifier = Modifier.testTag("nút Xong ở màn bảng xếp hạng").clickable { onDismiss() }.padding(12.dp),
                    color = Color(0xFF0A84FF),
                    fontSize = 16.sp,
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                val dev = device
                // Branch order matters: the waiting text wins while !tried, even though device is
                // still null then.
                when {
                    !tried ->
                        Text(
                            "Đang tìm máy của bạn…",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.White,
                        )
                    // The path is relative and carries the day parameter. The Cloud target routes
                    // it to the chosen device through the AGS session.
                    dev != null ->
                        HostXplayerWebView(
                            rawURL = "/app/nhip-buoc?date=$day",
                            target = ConvTarget.Cloud(dev),
                            session = session,
                            enforceAllow = true,
                        )
                    else -> TrangNgoai(HealthSend.walk4lifeUrl(day, if (isRace) null else viewerToken))
                }
            }
        }
    }
}

/** WebView trần cho trang ngoài AGS — mặc định Android không bật JavaScript. */
@Composable
private fun TrangNgoai(url: String) {
    // The WebView is created once by the factory, so later changes to url do not reload it.
    // onRelease destroys the view when it leaves composition.
    AndroidView(
        factory = { c ->
            WebView(c).apply {
                // JavaScript and DOM storage are both off by default in Android WebView. The bare
                // WebViewClient keeps link navigation inside this view instead of handing it to
                // another app.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = WebViewClient()
                setBackgroundColor(0xFF000000.toInt())
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.destroy() },
    )
}

/** Chọn deviceId của máy trực tuyến (ưu tiên [preferred] nếu đang online, không thì máy đầu tiên). `null` nếu không có máy nào. */
fun chonMayDuongDua(devices: List<CloudDevice>, preferred: String?): String? {
    // Only online devices are considered. Example: with A(id "a", offline), B(id "b", online) and
    // C(id "c", online), preferred "c" gives "c", preferred "a" gives "b", and preferred null
    // gives "b". If no device is online, the result is null.
    val online = devices.filter { it.online }
    return (online.firstOrNull { it.id == preferred } ?: online.firstOrNull())?.id
}
