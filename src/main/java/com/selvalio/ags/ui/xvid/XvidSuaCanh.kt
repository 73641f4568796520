package com.selvalio.ags.ui.xvid

import androidx.media3.common.Player
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

// Ngữ nghĩa mục UI của từng cảnh — một nơi để UI/overlay không lặp.

// giaTri(k): chuỗi opt(k) thô (rỗng nếu không có). soCanh(k): số. soMang: phần tử
// thứ idx của mảng (không có ⇒ mặc định mau[idx]).
fun AgsvSuaCloud.giaTri(canh: Int, k: String): String = (clips.getOrNull(canh)?.opt(k) as? String).orEmpty()
fun AgsvSuaCloud.soCanh(canh: Int, k: String): Double? = clips.getOrNull(canh)?.let { J.n(it, k) }
fun AgsvSuaCloud.soMang(canh: Int, k: String, idx: Int, mau: List<Double>): Double {
    val dsDaLuu = clips.getOrNull(canh)?.let { c -> J.soMang(c.opt(k)) }
    // An index beyond the stored array falls back to `mau[idx]`, so `idx` must be valid for `mau`.
    return dsDaLuu?.getOrNull(idx) ?: mau[idx]
}

// dat(k): đặt chuỗi. datSo(k): đặt số. datMang: đặt phần tử idx của mảng.
fun AgsvSuaCloud.dat(canh: Int, k: String, v: String) { lenh.lenhCheDo(AgsvUIDich.dat(canh, k, v)) }
fun AgsvSuaCloud.datSo(canh: Int, k: String, v: Double) { lenh.lenhCheDo(AgsvUIDich.datSo(canh, k, v)) }
fun AgsvSuaCloud.datMang(canh: Int, k: String, idx: Int, v: Double, mau: List<Double>) {
    lenh.lenhCheDo(AgsvUIDich.datMang(duAn, canh, k, idx, v, mau))
}

/** Cảnh đã có mảng `tam2`? */
fun AgsvSuaCloud.coTam2(canh: Int): Boolean = clips.getOrNull(canh)?.opt("tam2") is JSONArray

/** Bật/tắt `tam2` của cảnh. */
fun AgsvSuaCloud.datTam2(canh: Int, bat: Boolean) {
    lenh.lenhCheDo(AgsvUIDich.datTam2(duAn, canh, bat), false)
}

/** Cảnh có nguồn `video` không rỗng? */
fun AgsvSuaCloud.laVideo(canh: Int): Boolean {
    val s = clips.getOrNull(canh)?.opt("video") as? String
    return !s.isNullOrEmpty()
}

/** Chuyển cảnh từ vị trí `tu` sang `den` bằng một lệnh; bỏ qua nếu chỉ số nằm ngoài danh sách. */
fun AgsvSuaCloud.chuyenCanh(tu: Int, den: Int) {
    if (tu !in clips.indices || den !in clips.indices) return
    lenh.guiLenh(listOf(AgsvUIDich.chuyenCanh(tu, den)))
}

/** Xoá cảnh i cục bộ rồi gửi lệnh xoá. Trả true nếu cả hai thành công. */
fun AgsvSuaCloud.xoaCanh(i: Int): Boolean {
    // If the local removal yields null, no command is sent.
    AgsvCanhOps.xoa(clips, i) ?: return false
    return lenh.guiLenh(listOf(AgsvUIDich.xoaCanh(i)))
}

/** Nhân đôi cảnh i. Trả index cảnh mới (i+1), hoặc null nếu không nhân được hay lệnh không gửi được. */
fun AgsvSuaCloud.nhanDoiCanh(i: Int): Int? {
    AgsvCanhOps.nhanDoi(clips, i) ?: return null
    return if (lenh.guiLenh(listOf(AgsvUIDich.nhanDoiCanh(i)))) i + 1 else null
}

/** Cảnh báo khi cảnh vượt độ dài nguồn `video`; null nếu không có cảnh hoặc cảnh không có video. */
fun AgsvSuaCloud.canhBaoVuotNguon(canh: Int): String? {
    val c = clips.getOrNull(canh) ?: return null
    val video = c.opt("video") as? String ?: return null
    return AgsvSuaCanhLenh.canhBaoVuotNguon(c, engine.daiNguon(video))
}

// Thời lượng chuyển cảnh của dự án (không có ⇒ 0).
private val AgsvSuaCloud.xChuyen: Double get() = J.n(duAn, "chuyen") ?: 0.0

private fun baoDaBat() {
    AppToast.show("Đã bật chuyển cảnh 0,5s — đổi ở ⋯ Dự án")
}

/** Đặt kiểu chuyển cảnh `id` cho cảnh `canh`. Nếu việc này bật chuyển cảnh thì gửi cả lô lệnh và báo;
 *  lệnh không gửi được ⇒ thôi. Sau đó xem thử chuyển cảnh. */
fun AgsvSuaCloud.datKieuChuyen(canh: Int, id: String) {
    val boGio = AgsvTaoMoi.canBatChuyen(id, xChuyen)
    val ls = AgsvSuaCanhLenh.kieuChuyen(canh, id, xChuyen)
    if (boGio) {
        // Enabling the transition and setting its kind go as one batch. If sending fails, there is
        // no toast and no preview.
        if (!lenh.guiLenh(ls)) return
        baoDaBat()
    } else {
        lenh.lenhCheDo(ls[0])
    }
    xemChuyen(canh, id)
}
/** Đặt kiểu chuyển cảnh chung. Hai lệnh ⇒ bật chuyển cảnh: gửi cùng lúc và báo khi gửi được. */
fun AgsvSuaCloud.datKieuChuyenChung2(id: String) {
    val ls = AgsvSuaCanhLenh.kieuChuyenChung(id, xChuyen)
    // Any size other than 2 means only the kind command exists, so only `ls[0]` is sent.
    if (ls.size != 2) { lenh.lenhCheDo(ls[0], false); return }
    if (lenh.guiLenh(ls)) baoDaBat()
}

/** Seek engine tới cửa sổ chuyển cảnh của `canh` rồi PHÁT vừa đủ để xem chuyển cảnh — tự tạm dừng.
 *  Giữ `uuTien` trong lúc xem. Không có vùng ⇒ chỉ ghi log. */
fun AgsvSuaCloud.xemChuyen(canh: Int, id: String) {
    // An empty id or "none" means there is no transition to preview.
    if (id.isEmpty() || id == "none") return
    scope.launch {
        // Raised before `try` and lowered in `finally`, so the count is restored even if the
        // coroutine is cancelled during a delay.
        uuTien += 1
        try {
            // Chờ dự án mới nhất mang kiểu `id`, có vùng chồng và engine khớp dự án (30 lượt × 100ms).
            var da = engine.duAnCuoi
            // Polls up to 30 times, 100 ms apart, so it waits at most about 3 s. Once the newest
            // project matches, later passes skip the delay but still reread it. On timeout it goes
            // on with the last snapshot, and `cuaSoXemChuyen` may then return null.
            repeat(30) {
                da = engine.duAnCuoi
                if ((clips(da).getOrNull(canh)?.opt("chuyen_kieu") as? String) != id
                    || AgsvCanhGiay.vungChong(da, canh) == null || !engine.daKhop(duAn)) {
                    delay(100)
                }
            }
            val cs = AgsvCanhGiay.cuaSoXemChuyen(da, canh)
            if (cs != null) {
                AgsvSuaLab.log("chuyen canh=$canh kieu=$id seek=${cs.first} phat=${cs.second}s")
                // Converts seconds to milliseconds for the seek: 2.5 becomes 2500.
                engine.tua((cs.first * 1000).toLong()); engine.doiTua()
                // Chờ player READY (80 lượt × 100ms).
                repeat(80) {
                    // Waits at most 80 × 100 ms, about 8 s, for READY. It does not stop early, and
                    // it plays even if READY never comes.
                    if (engine.player?.playbackState != Player.STATE_READY) delay(100)
                }
                delay(200)
                engine.player?.play()
                // The pause comes after the window length, so playback covers just the transition
                // window. For example, `cs.second` = 1.2 gives 1200 ms.
                delay((cs.second * 1000).toLong())
                engine.player?.pause()                                     // về trạng thái tạm dừng
            } else {
                AgsvSuaLab.log("chuyen canh=$canh kieu=$id vung=nil ⇒ KHÔNG xem được")
            }
        } finally { uuTien -= 1 }
    }
}

/** Thêm nguồn `nguon` loại `loai` vào cảnh `canh`. Trả id mới nếu lệnh gửi được, ngược lại null. */
fun AgsvSuaCloud.themVaoCanh(loai: String, nguon: String, canh: Int, manifest: List<AgsvNguonKe> = emptyList()): String? {
    val nid = lenh.idMay?.idMoi()
    if (canh !in clips.indices || nid == null) { AppToast.show("Dự án chưa sẵn sàng sửa."); return null }
    return if (lenh.guiLenh(listOf(AgsvSuaCanhLenh.themVao(loai, nguon, canh, nid)), manifest = manifest)) nid else null
}
