package com.selvalio.ags.ui.xvid

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.AuthHostPolicy
import com.selvalio.ags.ui.tkd.TkdGiuSangEffect
import com.selvalio.ags.ui.view.AgsGhiChu
import com.selvalio.ags.ui.view.AgsGhiChuBus

/** Host WebView (legacy) cho URL xplayer; [enforceAllow] giới hạn điều hướng trong `base`. */
@Composable
fun HostXplayerWebView(rawURL: String, target: ConvTarget, session: AGSSession, enforceAllow: Boolean = false) {
    TkdGiuSangEffect()
    val ctx = LocalContext.current
    val base = remember(target, ctx) { when (target) {
        is ConvTarget.Direct -> target.baseUrl
        is ConvTarget.Token -> target.baseUrl
        is ConvTarget.Gate -> target.baseUrl
        is ConvTarget.Cloud -> AGSAuthConfig.serverURL(ctx).trimEnd('/') + "/api/app/host/" + target.deviceId
    } }
    val url = remember(rawURL, base) { if (rawURL.contains("://")) rawURL
        else base.trimEnd('/') + "/" + rawURL.trimStart('/') }
    AndroidView(
        modifier = Modifier.fillMaxSize().testTag("agsv-legacy"),
        factory = { c ->
            WebView(c).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                // Chuyển ghi chú từ trang host sang app.
                AgsGhiChu.install(this) { AgsGhiChuBus.emit(it) }
                webViewClient = HostXplayerWebViewClient(enforceAllow, base)
                setBackgroundColor(0xFF000000.toInt())
                // Bearer chỉ gửi cho host mà AuthHostPolicy cho phép.
                val headers = HashMap<String, String>()
                val bearer = session.bearerToken()
                if (bearer != null && AuthHostPolicy.allowsUrl(url, AGSAuthConfig.serverURL(c)))
                    headers["Authorization"] = "Bearer $bearer"
                loadUrl(url, headers)
            }
        },
        update = { },
    )
}
