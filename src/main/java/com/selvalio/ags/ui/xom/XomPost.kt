package com.selvalio.ags.ui.xom

import java.time.Instant

/**
 * Một dòng hộp thư XOM. [loai] là nhãn loại bài; các thao tác vuốt lấy từ [thaoTac]
 * theo quyền của phiên.
 */
data class XomPost(
    val id: Long,
    val box: XomBox,
    val title: String,
    val body: String,
    val loai: String,
    val author: String,
    val votes: Int,
    val comments: Int,
    val voted: Boolean,
    val date: Instant?,
    val trangThai: String,
    val loiMay: String,
    val avatar: String? = null,
    /** Có bình luận mới. */
    val coCmtMoi: Boolean = false,
    /** Chưa đọc bài. */
    val chuaDocBai: Boolean = false,
    /** Phiên đang đăng nhập có phải tác giả không. */
    val laChu: Boolean = false,
    /** Đã đóng/xong. */
    val daDong: Boolean = false,
    val tuDong: Boolean = false,
    val tienVnd: Long? = null,
    val ghiChu: String? = null,
    /** Quyền xoá/xong của phiên với bài này. */
    val quyenXoa: Boolean = false,
    val quyenXong: Boolean = false,
) {
    enum class ThaoTac(val raw: String) { Doc("doc"), ChuaDoc("chua_doc"), Xong("xong"), ChuaXong("chua_xong"), Xoa("xoa"), BaoCao("bao_cao"), Chan("chan") }
    /** Chủ bài không báo cáo/chặn chính mình; xoá/xong theo quyền. */
    val thaoTac: List<ThaoTac> get() = buildList {
        // Authors get no read/unread toggle. An unread post offers Doc, a read one ChuaDoc.
        if (!laChu) add(if (chuaDocBai) ThaoTac.Doc else ThaoTac.ChuaDoc)
        // The done/undone action is never offered in the CamOn box, even with quyenXong; its label
        // flips with daDong.
        if (quyenXong && box != XomBox.CamOn) add(if (daDong) ThaoTac.ChuaXong else ThaoTac.Xong)
        if (quyenXoa) add(ThaoTac.Xoa)
        // Report and block come last, after delete, and never appear on the session's own posts.
        if (!laChu) { add(ThaoTac.BaoCao); add(ThaoTac.Chan) }
    }

    /** Bật/tắt vote cục bộ. */
    fun toggled() = copy(voted = !voted, votes = votes + if (voted) -1 else 1)

    /**
     * The close button shows only on the author's still-open posts in BaoLoi or GopY.
     */
    val coNutDong: Boolean get() = laChu && !daDong && (box == XomBox.BaoLoi || box == XomBox.GopY)
}
