/*
 * Explains connection failures for conversations that point straight at a machine on a private or
 * Tailscale address, and shows them in a Compose card. isLan and host read the host from the
 * target's base URL, and networkPhrase describes the phone's active network. message and hint join
 * these into user-facing text. hint also fetches the cloud device list through the session's HTTP
 * client and, if an online device has an endpoint with the same host, offers a Cloud target as the
 * remote route. ConnectHelpCard renders any such message and adds a button only when a callback is
 * passed.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors

/** Giải thích vì sao không vào thẳng được máy nhà + gợi ý đường từ xa. */
object ConnectHelp {

    /**
     * True only for Direct, Token or Gate targets whose base URL yields a host that
     * HostClient.isPrivateOrTailscale accepts. Any other target kind gives false.
     */
    fun isLan(t: ConvTarget): Boolean {
        val url = when (t) {
            is ConvTarget.Direct -> t.baseUrl
            is ConvTarget.Token -> t.baseUrl
            is ConvTarget.Gate -> t.baseUrl
            else -> return false
        }
        // URI throws on malformed strings and returns a null host when there is no authority part.
        // Both cases end in false.
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        return HostClient.isPrivateOrTailscale(host)
    }

    /**
     * Same check limited to Direct targets. The return inside runCatching exits the whole
     * function, so Token and Gate targets give false.
     */
    fun isLanDirect(t: ConvTarget): Boolean {
        val host = runCatching {
            val url = (t as? ConvTarget.Direct)?.baseUrl ?: return false
            URI(url).host
        }.getOrNull() ?: return false
        return HostClient.isPrivateOrTailscale(host)
    }

    /** Cụm mô tả mạng hiện tại của điện thoại (4G/5G, Wi-Fi khác, ...) */
    fun networkPhrase(ctx: Context): String {
        // A missing service, no active network or null capabilities all fall through to the
        // generic phrase.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        return when {
            // Cellular is tested first, so a network that reports both transports is described as
            // mobile data.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "đang dùng 4G/5G"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "đang ở một mạng Wi-Fi khác"
            else -> "không ở trong mạng Wi-Fi của máy đó"
        }
    }

    /**
     * remote is the target to switch to when a remote route was found, otherwise null.
     */
    class Hint(val text: String, val remote: ConvTarget?)
    /**
     * Gives an empty string for other target kinds, unparseable URLs and URLs without a host, so
     * callers can always put it into text.
     */
    fun host(t: ConvTarget) = runCatching {
        URI(
            when (t) {
                is ConvTarget.Direct -> t.baseUrl
                is ConvTarget.Token -> t.baseUrl
                is ConvTarget.Gate -> t.baseUrl
                else -> ""
            }
        ).host
    }.getOrNull() ?: ""

    // Thông báo lỗi nối thẳng; remoteOn: máy đang bật Truy cập từ xa
    fun message(ctx: Context, t: ConvTarget, remoteOn: Boolean): String {
        val net = networkPhrase(ctx)
        val name = t.label
        val h = host(t)
        // remoteOn selects both halves. The two results are the same texts that hint builds for
        // its online-device and no-device cases.
        val tail = if (remoteOn)
            " Máy này đang bật Truy cập từ xa, bạn có muốn kết nối qua đường từ xa không?"
        else
            " Hãy bật máy tính đó, mở Truy cập từ xa (Remote) trong AGS, rồi vào lại qua đường từ xa."
        val head = if (remoteOn)
            "Không kết nối thẳng được máy $name ($h) vì bạn $net — máy trong mạng Wi-Fi chỉ vào thẳng được khi cùng mạng."
        else
            "Không kết nối được máy $name ($h). Bạn $net, còn cuộc chat này nối thẳng vào máy trong mạng Wi-Fi nên có thể đó là lý do."
        return head + tail
    }

    suspend fun hint(ctx: Context, session: AGSSession, t: ConvTarget): Hint? {
        // Non-LAN targets get no hint at all.
        if (!isLan(t)) return null

        val h = host(t)
        // The request runs on the IO dispatcher. Any exception or non-2xx response leaves the list
        // empty, which leads to the hint without a remote target.
        val devices = runCatching {
            withContext(Dispatchers.IO) {
                session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
                    if (r.isSuccessful) parseDevices(r.body?.string().orEmpty()) else emptyList()
                }
            }
        }.getOrDefault(emptyList())
        // Tìm máy trên cloud có endpoint trùng host của cuộc chat
        val dev = devices.firstOrNull {
            (it.endpoints ?: emptyList()).any { ep -> runCatching { URI(ep.url).host }.getOrNull() == h }
        }
        // The name comes from the device title, then the conversation label, then the host if the
        // label is empty.
        val name = dev?.title ?: t.label.ifEmpty { h }
        val net = networkPhrase(ctx)
        // A matched device that is offline is handled like no match: the text asks the user to
        // enable remote access, and remote stays null.
        if (dev != null && dev.online)
            // The remote route is a Cloud target built from the matched device's id and title.
            return Hint(
                "Không kết nối thẳng được máy $name ($h) vì bạn $net — máy trong mạng Wi-Fi chỉ vào thẳng được khi cùng mạng. Máy này đang bật Truy cập từ xa, bạn có muốn kết nối qua đường từ xa không?",
                ConvTarget.Cloud(dev.id, dev.title))
        return Hint(
            "Không kết nối được máy $name ($h). Bạn $net, còn cuộc chat này nối thẳng vào máy trong mạng Wi-Fi nên có thể đó là lý do. Hãy bật máy tính đó, mở Truy cập từ xa (Remote) trong AGS, rồi vào lại qua đường từ xa.",
            null)
    }

    /** Thông báo gọn khi không tải được cây của máy trong Wi-Fi. */
    fun treeError(ctx: Context): String {
        // Uses the same network phrase, but points the user to the AGS Cloud branch instead of
        // offering a target.
        val net = networkPhrase(ctx)
        return "Không kết nối được — bạn $net, máy trong Wi-Fi chỉ vào thẳng được khi cùng mạng. Bật máy + mở Truy cập từ xa, rồi vào máy này ở nhánh AGS Cloud."
    }

    /** Không tới được máy → hướng dẫn kiểm tra Tailscale/LAN. */
    fun tailscaleError(t: ConvTarget): String =
        "Không tới được ${host(t)}. Điện thoại đã bật Tailscale hoặc đang cùng mạng với máy đó chưa? Máy có đang mở AGS không?"
}


/**
 * Card hỗ trợ khi không kết nối được: hiện lý do và, nếu có, nút điều khiển từ xa.
 */
@Composable
fun ConnectHelpCard(message: String, onRemote: (() -> Unit)?, modifier: Modifier = Modifier) {
    // A dark rounded panel with an orange border; children are stacked with 10 dp gaps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0.12f, 0.1f, 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, AgsColors.orange.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Default.WifiOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = AgsColors.orange)
            Text("Không kết nối được", color = AgsColors.orange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text(message, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // With a null callback the card only shows the explanation, with no action.
        if (onRemote != null) {
            Button(
                onClick = onRemote,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AgsColors.green, contentColor = Color.White),
            ) { Text("Điều khiển từ xa (TeamViewer) — sắp có") }
        }
    }
}
