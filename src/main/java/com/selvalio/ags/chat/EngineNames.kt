package com.selvalio.ags.chat

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.util.str
import org.json.JSONObject

/**
 * Tên hiển thị của máy xuất trình. Mặc định [DEFAULT_GOTMUX]; cổng có thể ghi đè.
 * Nhãn `xterm` trong phản hồi của cổng bị bỏ qua.
 */
object EngineNames {
    const val DEFAULT_GOTMUX = "GoTMUX 2 Beta"

    /**
     * Volatile because refreshFromServer writes from a background thread while other threads read
     * the label.
     */
    @Volatile private var gotmuxLabel: String = DEFAULT_GOTMUX

    /** Nhãn hiện tại của máy gốc — luôn có giá trị (mặc định nếu cổng chưa trả nhãn). */
    val gotmux: String get() = gotmuxLabel

    /** Trả nhãn về mặc định. */
    fun reset() {
        gotmuxLabel = DEFAULT_GOTMUX
    }

    /** Phản hồi cổng CHỈ phủ LÊN mặc định; thiếu/rỗng → giữ mặc định đang có. */
    fun applyLabels(xterm: String?, gotmux: String?) {
        // `xterm` CỐ Ý bỏ qua.
        gotmux?.trim()?.takeIf { it.isNotEmpty() }?.let { gotmuxLabel = it }
    }

    /** Tên theo máy gốc: `"gotmux"` → nhãn hiện tại; máy khác/lạ → `null`. */
    fun display(engine: String?): String? = if (engine == "gotmux") gotmuxLabel else null

    /** Cùng quy tắc, từ chế độ hiển thị — `Unknown` CỐ Ý không sinh tên. */
    fun display(mode: ConvStream.DisplayMode): String? = when (mode) {
        ConvStream.DisplayMode.Gotmux -> gotmuxLabel
        ConvStream.DisplayMode.Unknown -> null
    }

    /** Tên trong ngoặc, hoặc `null` khi không có tên. */
    fun parenLabel(mode: ConvStream.DisplayMode): String? = display(mode)?.let { "($it)" }

    /**
     * Lấy nhãn TỪ CỔNG (`api/app/man-hinh/me` → `labels`). Gọi mạng chặn luồng,
     * nên gọi ngoài luồng chính.
     */
    fun refreshFromServer(ctx: Context, session: AGSSession) {
        // When signed out, no request is made and the current label stays.
        if (!session.isSignedIn()) return
        // Any failure, such as a network error or a non-JSON body, is swallowed and the label is
        // left unchanged.
        runCatching {
            val url = AGSAuthConfig.endpoint(ctx, "api/app/man-hinh/me")
            val req = session.http.authorizedBuilder(url).get().build()
            session.http.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val body = resp.body?.string().orEmpty()
                val labels = JSONObject(body).optJSONObject("labels") ?: return
                // Empty strings become null, so applyLabels keeps the current label; xterm is
                // passed along but ignored there.
                applyLabels(labels.str("xterm")?.ifEmpty { null }, labels.str("gotmux")?.ifEmpty { null })
            }
        } // lỗi → giữ nhãn đang có
    }
}
