package com.selvalio.ags.net

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.agent.parseDevices

/**
 * Theo doi phan tich QN **tung muc dinh kem** (log ngay duoi moi note — kieu console):
 * 2 moc — "Đang gọi… (machine)" khi yêu cầu bat dau, roi "— Thành công"/"— Lỗi (…)" khi
 * host tra loi. State nam o day, KHONG tu log ra. SnapshotStateMap[file.id] → doc trong
 * Compose duoc.
 */
object QNExtractLog {
    fun start(machine: String, model: String = "gemini-3.1-flash-lite", version: String? = null): String {
        val m = machine.ifBlank { "đang nối" }
        val v = if (!version.isNullOrBlank()) " (host $version)" else ""
        return "Đang gọi LLM của host AGS trên máy $m$v, model $model…"
    }

    fun result(r: QNAsk.Result): String =
        if (r.error == null) "Thành công" else "Lỗi (${r.error})"

    const val FAILED = "Không bóc được chữ — media vẫn đính kèm"

    val lines: SnapshotStateMap<String, List<String>> = mutableStateMapOf()

    fun begin(fileId: String, machine: String, version: String? = null) {
        lines[fileId] = listOf(start(machine, version = version))
    }

    /** Ten may + agent version cho moc 1: voi cloud, tra tên máy (hostname/name) cua thiết bị
     * qua danh sach thiết bị cua host. Suy biến an toàn: không thiết bị / lookup lỗi →
     * lùi về tên máy hiện có, version null — KHÔNG lỗi. */
    fun machine(ctx: Context, session: AGSSession, target: ConvTarget): Pair<String, String?> {
        val fallback = target.label; val dev = (target as? ConvTarget.Cloud)?.deviceId
        if (dev == null) return fallback to null
        return runCatching {
            session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
                if (!r.isSuccessful) return fallback to null
                val d = parseDevices(r.body?.string().orEmpty()).firstOrNull { it.id == dev }
                    ?: return fallback to null
                (d.hostname ?: d.name ?: fallback) to d.agentVersion
            }
        }.getOrDefault(fallback to null)
    }

    /** Moc 2: thay dong dang chay bang 1 dong gon theo ket qua. + 1 dong "Không bóc được chữ"
     * NGAY DUOI khi loi. [friendly] = doi loi tho thanh tin hien o UI. */
    fun finish(
        fileId: String,
        r: QNAsk.Result,
        friendly: (String) -> String = { it }
    ) {
        val cur = lines[fileId].orEmpty()
        // With no begin for this id there is nothing to finish; this also keeps cur.last() from
        // throwing.
        if (cur.isEmpty()) return
        // Only the last (running) line gets the result appended, with the error passed through
        // friendly first; e.g. "Đang gọi… model X…" becomes "Đang gọi… model X… — Thành công".
        val rebuilt = cur.dropLast(1) + "${cur.last()} — ${result(QNAsk.Result(r.text, r.error?.let(friendly)))}"
        lines[fileId] = if (r.error == null) rebuilt else (rebuilt + FAILED)
    }

    /** Loai dong console: 0 trung tinh · 1 thanh cong · 2 loi — tung mau o tang Compose. */
    fun tone(line: String): Int = when {
        // These checks depend on the exact text built by result and finish, so rewording either
        // changes the tone.
        line.endsWith("Thành công") -> 1
        line.contains("— Lỗi") -> 2
        else -> 0
    }
}
