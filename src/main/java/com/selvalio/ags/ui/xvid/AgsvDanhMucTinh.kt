package com.selvalio.ags.ui.xvid

import android.content.Context
import org.json.JSONObject

// agsv — IO: nạp bundle danh mục tĩnh từ asset (giải mã bằng AgsvDanhMuc) và nhãn tiếng Việt ten_vi.

object AgsvDanhMucTinh {
    @Volatile private var cachedBundle: AgsvDanhMuc.Bo? = null

    // Nhãn tiếng Việt (ten_vi) đọc từ JSON đã nạp, dùng cho tenVi.
    @Volatile private var tenViJson: JSONObject? = null

    private fun nap(ctx: Context) {
        // Loads only once; later calls keep the first bundle.
        if (cachedBundle != null) return
        val raw = runCatching { ctx.assets.open("agsv-danhmuc.json").bufferedReader(Charsets.UTF_8).use { it.readText() } }.getOrNull()
        napChuoi(raw)
    }

    fun napChuoi(raw: String?) {
        var b = raw?.let { AgsvDanhMuc.giaiMa(it) } ?: AgsvDanhMuc.Bo()
        // This must be set before the fx fallback below, which reads labels through tenVi.
        tenViJson = if (raw != null) runCatching { JSONObject(raw).optJSONObject("ten_vi") }.getOrNull() else null
        // ✳ fx về đúng nghĩa chuẩn: từ AgsvFxBang PASS (DANH SÁCH), không từ cat-host protocol.
        if (b.fx.isEmpty()) {
            // Keys are sorted to give a stable order. The label falls back to the id.
            val fxRoot = AgsvFxBang.pass.keys.sorted().map { AgsvDanhMuc.Muc(it, "fx", tenVi("fx", it) ?: it, "") }
            b = b.copy(fx = fxRoot)
        }
        cachedBundle = b
    }

    fun tinh(ctx: Context): AgsvDanhMuc.Bo {
        nap(ctx)
        // napChuoi always assigns a non-null bundle, so this cannot throw after nap.
        return cachedBundle!!
    }

    // Tên tiếng Việt từ ten_vi; null nếu không có.
    fun tenVi(loai: String, id: String): String? {
        val j = tenViJson ?: return null
        // anim: tìm lần lượt trong ten_vi.anim_in|anim_loop|anim_out (object map id→vi, khoá là phần sau "--" của id).
        if (loai == "anim") {
            // Tried in this order; the first string found wins.
            return listOf("anim_in", "anim_loop", "anim_out")
                .mapNotNull { j.optJSONObject(it)?.opt(id.substringAfterLast("--")) as? String }
                .firstOrNull()
        }
        // For "anim_" kinds the key is the text after the last "--", e.g. "x--fade" gives "fade".
        // With no "--", the whole id is used.
        return j.optJSONObject(loai)?.opt(if (loai.startsWith("anim_")) id.substringAfterLast("--") else id) as? String
    }
}
