package com.selvalio.ags.ui.xvid

/**
 * Logic gọn hộp thoại chọn font.
 */
object AgsvChonFontLogic {

    /** Câu mẫu cố định. */
    const val MAU = "Xin chào AGS Việt Nam 123"

    data class Muc(
        val id: String,    // mã font
        val ten: String,   // tên hiển thị trong danh sách
        val nhom: Int,     // nhóm họ font; 0 = không rõ nhóm
        val vi: Boolean,   // font hỗ trợ tiếng Việt (dấu đầy đủ)
    )

    /** Hợp nhất tên font (dedupe theo AgsvGoogleFonts.chuan) → sắp tên A→Z. */
    fun tatCa(
        goi: List<String>,
        gf: List<AgsvGoogleFonts.Ho>,
        ds: List<AgsvDanhMuc.Muc>,
    ): List<Muc> {
        /**
         * thay holds normalized names and the first source to add a name wins. Packaged fonts beat
         * gf, and gf beats ds.
         */
        val out = ArrayList<Muc>()
        val thay = HashSet<String>()
        for (k in goi.sorted()) {
            val ho = AgsvGoogleFonts.ho(k)
            out.add(Muc(k, k, ho?.nhom ?: 0, true))   // tiếng Việt: coi là có đủ dấu
            thay.add(AgsvGoogleFonts.chuan(k))
        }
        for (h in gf) {
            if (thay.add(AgsvGoogleFonts.chuan(h.ten))) out.add(Muc(h.ten, h.ten, h.nhom, h.vi))
        }
        for (d in ds) {
            if (thay.add(AgsvGoogleFonts.chuan(d.id))) out.add(Muc(d.id, d.ten.ifEmpty { d.id }, 0, true))
        }
        /**
         * Insertion order only decides which duplicate is kept. The result is always re-sorted by
         * display name, ignoring case.
         */
        return out.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.ten })
    }

    /** Lọc: soVi → chỉ font tiếng Việt (+ font đang chọn); nhom null = tất cả; tim rỗng = tất cả. */
    fun loc(ds: List<Muc>, soVi: Boolean, nhom: Int?, tim: String, hien: String): List<Muc> {
        // hien passes the soVi filter even when it is not Vietnamese, so the current font stays
        // listed. Search matches ten only, not id.
        return ds.filter { m ->
            (!soVi || m.vi || m.id == hien) &&
            (nhom == null || m.nhom == nhom) &&
            (tim.isEmpty() || m.ten.contains(tim, ignoreCase = true))
        }
    }
}
