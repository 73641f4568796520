package com.selvalio.ags.ui.xvid

import org.json.JSONObject

// Logic lưới chọn hiệu ứng (chữ/chuyển/animation).

object AgsvChonLuoiLogic {
    // nhóm animation: key = trường lớp (anim_in/anim_loop/anim_out) → nhãn hiển thị
    val NHOM_ANIM = listOf("anim_in" to "Vào", "anim_loop" to "Lặp", "anim_out" to "Ra")

    // tên hiển thị: tên Việt nếu có, rồi tên danh mục, rồi tên hiệu ứng chuyển / id
    fun ten(loai: LoaiLuoi, d: AgsvDanhMuc.Muc): String {
        AgsvDanhMucTinh.tenVi(d.loai, d.id)?.let { return it }   // nhãn Việt
        // A ten equal to the id counts as no name.
        d.ten.takeIf { it.isNotEmpty() && it != d.id }?.let { return it }
        return if (loai == LoaiLuoi.chuyen) AgsvTrans.ten(d.id) else d.id
    }

    // lọc danh mục theo nhóm animation + chuỗi tìm (không phân biệt hoa thường)
    fun loc(loai: LoaiLuoi, ds: List<AgsvDanhMuc.Muc>, nhom: String, tim: String): List<AgsvDanhMuc.Muc> {
        var l = ds
        // nhom is compared with each entry's loai and applies only to the anim grid.
        if (loai == LoaiLuoi.anim) l = l.filter { it.loai == nhom }
        if (tim.isNotEmpty()) l = l.filter { ten(loai, it).contains(tim, ignoreCase = true) ||
                it.id.contains(tim, ignoreCase = true) }
        return l
    }

    // rút gọn tên COMPACT: tối đa 28 ký tự (…), KHÔNG ngắt-nối-từ → gọn trong ô hẹp.
    // Dòng dài hơn 14 ký tự thì bẻ MỘT dấu cách gần giữa để chiếm 2 dòng.
    fun rutGon(t: String): String {
        val s = t.replace("\n", " ").trim()
        if (s.isEmpty()) return ""
        // Example: 30 characters become 27 plus "…", 28 in total.
        val x = if (s.length > 28) s.take(27) + "…" else s
        if (x.length <= 14) return x
        val mid = x.length / 2
        // The break goes at the space nearest the middle, and a tie takes the earlier space.
        // "Hello world again" (17 characters, mid 8) becomes "Hello\nworld again". Text with no
        // space stays on one line.
        val cand = x.indices.filter { x[it] == ' ' }.minByOrNull { kotlin.math.abs(it - mid) }
        return if (cand != null) x.substring(0, cand) + "\n" + x.substring(cand + 1) else x
    }

    // khóa chữ: nối các trường ảnh hưởng hình dòng chữ; null → "-"
    fun khoaChu(json: JSONObject?): String =
        if (json == null) "-" else listOf("t","mau","font","style","anim","dam","nghieng","wt","bong")
            .joinToString("¦") { json.opt(it)?.toString() ?: "" }
}
