package com.selvalio.ags.ui.xvid

/** Nạp danh mục và hình từ host; phần nào lỗi thì dùng danh sách rỗng.
 */
fun loadCategories(hp: AgsvSuaAPI): AgsvDanhMuc.Bo {
    val c = try {
        AgsvDanhMuc.parseCat(hp.danhMucRaw(""))
    } catch (e: Throwable) {
        emptyList()
    }
    // Loaded separately, so a failure here keeps the categories; null yields two empty lists.
    val h = try {
        AgsvDanhMuc.parseHinh(
            hp.danhMucRaw("&nhom=loc,fx"), AgsvFx::coFx)
    } catch (e: Throwable) {
        null
    }
    return AgsvDanhMuc.Bo(c, h?.first ?: emptyList(), h?.second ?: emptyList())
}
