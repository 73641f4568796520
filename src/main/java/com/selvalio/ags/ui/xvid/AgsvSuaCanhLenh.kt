package com.selvalio.ags.ui.xvid

import java.util.Locale
import org.json.JSONObject

/**
 * Dựng lệnh cho màn sửa cảnh.
 */
object AgsvSuaCanhLenh {

    /** Độ dài truyền cho [AgsvUIDich.chuyenDai] khi cần bật chuyển. */
    const val CHUYEN_BAT = 0.5

    /** Tên sticker có sẵn. */
    val STICKER = listOf(
        "100", "bang-giay", "best", "bong-bong-thoai", "cham-than", "check", "dau-cong",
        "dau-hoi", "dau-x", "free", "giam-gia", "hay", "hot", "khung-bo-goc", "khung-tron",
        "khung-vien", "lap-lanh", "lua", "mat-cuoi", "moi", "ngoac", "ngon-tay-tro", "sale",
        "sao", "tia-sang", "tim", "top", "tron", "vuong-mien",
    )

    /** Lệnh đặt kiểu chuyển cho một cảnh, kèm lệnh độ dài chuyển khi
     *  [AgsvTaoMoi.canBatChuyen] cho biết cần bật. */
    fun kieuChuyen(canh: Int, id: String, x: Double): List<AgsvLenhUI> {
        val doi = AgsvUIDich.dat(canh, "chuyen_kieu", id)!!
        // The kind command always comes first. The length command is added only when canBatChuyen
        // says so.
        return if (AgsvTaoMoi.canBatChuyen(id, x))
            listOf(doi, AgsvUIDich.chuyenDai(CHUYEN_BAT))
        else listOf(doi)
    }

    /** Như [kieuChuyen], cho kiểu chuyển chung. */
    fun kieuChuyenChung(id: String, x: Double): List<AgsvLenhUI> {
        return if (AgsvTaoMoi.canBatChuyen(id, x))
            listOf(AgsvUIDich.chuyenChung(id), AgsvUIDich.chuyenDai(CHUYEN_BAT))
        else listOf(AgsvUIDich.chuyenChung(id))
    }

    /** Lệnh thêm [loai] (anh/chu/video, còn lại là sticker) vào [canh] với id [nid]. */
    fun themVao(loai: String, nguon: String, canh: Int, nid: String): AgsvLenhUI = when (loai) {
        "anh"   -> AgsvLenhUI("image.add", AgsvUIDich.canh(canh), listOf(nguon, "id:$nid"))
        "chu"   -> AgsvLenhUI("text.add", AgsvUIDich.canh(canh), listOf("t:$nguon", "id:$nid"))
        "video" -> AgsvLenhUI("video.add", AgsvUIDich.canh(canh), listOf(nguon, "id:$nid"))
        else    -> AgsvLenhUI("sticker.add", AgsvUIDich.canh(canh), listOf(nguon, "id:$nid"))
    }

    /** Cảnh báo khi cảnh cần video vượt quá độ dài nguồn; null nếu không vượt hoặc thiếu
     *  video/độ dài nguồn. */
    fun canhBaoVuotNguon(c: JSONObject, nguonDai: Double?): String? {
        val nguon = c.opt("video") as? String ?: return null
        // With no video, an empty name or an unknown source length, no warning can be given.
        if (nguon.isEmpty() || nguonDai == null) return null
        val vao = J.n(c, "vao") ?: 0.0; val dai = J.n(c, "dai") ?: 0.0
        // het is the source time the scene reaches, at speed toc. For example vao 2, dai 5 and toc
        // 1.5 give 2 + 7.5 = 9.5s.
        val toc = J.n(c, "toc") ?: 1.0; val het = vao + dai * toc
        // A 0.05s tolerance absorbs rounding. The negated comparison also returns null when het is
        // NaN.
        if (!(het > nguonDai + 0.05)) return null
        return "V\u01b0\u1ee3t video ngu\u1ed3n: c\u1ea7n t\u1edbi %.1fs nh\u01b0ng ngu\u1ed3n ch\u1ec9 d\u00e0i %.1fs \u2014 cu\u1ed1i c\u1ea3nh s\u1ebd \u0111\u1ee9ng h\u00ecnh."
            .format(Locale.US, het, nguonDai)
    }
}
