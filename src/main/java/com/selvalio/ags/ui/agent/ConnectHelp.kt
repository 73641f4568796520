package com.selvalio.ags.ui.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.isPrivateLanHost
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Giải thích vì sao không vào thẳng được máy nhà + gợi ý đường từ xa. */
object ConnectHelp {

    fun isLan(t: ConvTarget): Boolean {
        val url = when (t) {
            is ConvTarget.Direct -> t.baseUrl
            is ConvTarget.Token -> t.baseUrl
            is ConvTarget.Gate -> t.baseUrl
            else -> return false
        }
        // Only Direct, Token and Gate targets carry a base URL; an unparsable URL or one without a
        // host counts as not LAN.
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        return isPrivateLanHost(host)
    }

    fun isLanDirect(t: ConvTarget): Boolean {
        val host = runCatching {
            // This `return false` leaves isLanDirect itself, so only Direct targets are ever
            // checked.
            val url = (t as? ConvTarget.Direct)?.baseUrl ?: return false
            URI(url).host
        }.getOrNull() ?: return false
        return isPrivateLanHost(host)
    }

    /** Cụm mô tả mạng hiện tại của điện thoại (4G/5G, Wi-Fi khác, ...) */
    fun networkPhrase(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        return when {
            // Cellular is tested before Wi-Fi, so a network reporting both reads as mobile data.
            // No active network gives null caps and the last phrase.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "đang dùng 4G/5G"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "đang ở một mạng Wi-Fi khác"
            else -> "không ở trong mạng Wi-Fi của máy đó"
        }
    }

    class Hint(val text: String, val remote: ConvTarget?)
    /**
     * Yields an empty host for other targets or an unparsable URL, so messages print "()" instead
     * of throwing.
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
        // Same wording as the two texts built in hint.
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
        if (!isLan(t)) return null

        val h = host(t)
        // Any failure, including a non-2xx reply, leaves the list empty, so the result falls back
        // to the no-remote hint.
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
        // Falls back from device title to label, then to the host when the label is empty.
        val name = dev?.title ?: t.label.ifEmpty { h }
        val net = networkPhrase(ctx)
        // A matched device that is offline gets the setup advice and no remote target.
        if (dev != null && dev.online)
            return Hint(
                "Không kết nối thẳng được máy $name ($h) vì bạn $net — máy trong mạng Wi-Fi chỉ vào thẳng được khi cùng mạng. Máy này đang bật Truy cập từ xa, bạn có muốn kết nối qua đường từ xa không?",
                ConvTarget.Cloud(dev.id, dev.title))
        return Hint(
            "Không kết nối được máy $name ($h). Bạn $net, còn cuộc chat này nối thẳng vào máy trong mạng Wi-Fi nên có thể đó là lý do. Hãy bật máy tính đó, mở Truy cập từ xa (Remote) trong AGS, rồi vào lại qua đường từ xa.",
            null)
    }

    /** Thông báo gọn khi không tải được cây của máy trong Wi-Fi. */
    fun treeError(ctx: Context): String {
        val net = networkPhrase(ctx)
        return "Không kết nối được — bạn $net, máy trong Wi-Fi chỉ vào thẳng được khi cùng mạng. Bật máy + mở Truy cập từ xa, rồi vào máy này ở nhánh AGS Cloud."
    }

    /** Không tới được máy → hướng dẫn kiểm tra Tailscale/LAN. */
    fun tailscaleError(t: ConvTarget): String =
        "Không tới được ${host(t)}. Điện thoại đã bật Tailscale hoặc đang cùng mạng với máy đó chưa? Máy có đang mở AGS không?"
}
