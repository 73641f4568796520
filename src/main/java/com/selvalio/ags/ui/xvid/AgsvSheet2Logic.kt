package com.selvalio.ags.ui.xvid

import org.json.JSONObject

// Lõi thuần (không Android) của các sheet editor AGSV.
object AgsvSheet2Logic {
    const val LOI_GIO = "Giờ phải là số giây, kết thúc lớn hơn bắt đầu."

    // Màu chữ: (mã, tên hiển thị, mã màu)
    val MAU = listOf(
        Triple("trang", "Trắng", "#ffffff"), Triple("den", "Đen", "#000000"),
        Triple("vang", "Vàng", "#ffd60a"), Triple("do", "Đỏ", "#ff3b30"),
        Triple("xanh", "Xanh", "#0a84ff"), Triple("tim", "Tím", "#bf5af2"))

    // Độ dày viền: (mã, tên hiển thị, độ dày)
    val DAY = listOf(Triple("mong", "Mỏng", 0.005), Triple("vua", "Vừa", 0.01), Triple("day", "Dày", 0.02))

    // Hai mốc coi là trùng khi lệch nhau dưới 0.0005
    fun gan(a: Double, b: Double): Boolean = Math.abs(a - b) < 0.0005

    // Lệnh motion: preset, thêm pha nếu motion là "vr", rồi dai/manh nếu có
    fun lenhMotion(preset: String, pha: String, dai: Double? = null, manh: Double = 1.0): List<String> =
        buildList {
            // pha is added only when the preset's motion is "vr".
            add(preset); if (AgsvKfLenh.motion[preset] == "vr") add(pha)
            if (dai != null) add("dai:${AgsvUIDich.so(dai)}")
            // 1.0 is the default strength, so it is omitted.
            if (manh != 1.0) add("manh:${AgsvUIDich.so(manh)}")
        }

    // Các giá trị "m" đang dùng trong kf, theo thứ tự, không trùng
    fun dangDung(it: JSONObject): List<String> {
        val out = ArrayList<String>()
        for (k in AgsvItem.dsItem(it.opt("kf"))) {
            // Entries whose "m" is missing or not a string are skipped. First-seen order is kept.
            val m = k.opt("m") as? String ?: continue
            if (m !in out) out.add(m)
        }
        return out
    }

    // Đọc giờ bắt đầu/kết thúc (giây, 0..36000); null nếu sai hoặc kết thúc không lớn hơn bắt đầu
    fun gioSub(t0: String, t1: String): Pair<Double, Double>? {
        // 36000 seconds is the upper bound for both times.
        val a = AgsvLenhKiem.so(t0.trim(), 0.0, AgsvSubLenh.XC_TOI_DA) ?: return null
        val b = AgsvLenhKiem.so(t1.trim(), 0.0, AgsvSubLenh.XC_TOI_DA) ?: return null
        // Equal times are rejected, so a zero-length subtitle is never returned.
        return if (b > a) Pair(a, b) else null
    }

    // Đổi lỗi máy chủ chưa hỗ trợ thành lời nhắc cập nhật máy chủ
    fun loiMayChu(s: String, viec: String): String =
        if ("danh sách trắng" in s || "verb lạ" in s) "Cần cập nhật máy chủ để dùng $viec." else s
}
