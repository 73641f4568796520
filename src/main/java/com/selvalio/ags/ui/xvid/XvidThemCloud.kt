package com.selvalio.ags.ui.xvid

import android.net.Uri
import com.selvalio.ags.net.DeviceId
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Nhập nguồn cloud cho các action THÊM cảnh.
// Nguồn mới = @moi/<sha>.<ext>.

/** Nhập 1 tệp → lưu vào store + thêm vào nguồn máy.
 *  loai: "anh"|"video"; dai: giây (chỉ giữ cho video). null nếu lỗi/quá dung lượng. */
internal fun AgsvSuaCloud.nhapNguonCloud(file: File, loai: String, dai: Double?): Pair<String, AgsvNguonKe>? {
    if (!cheDoLenh) {
        baoLenh("D\u1ef1 \u00e1n ch\u01b0a s\u1eb5n s\u00e0ng s\u1eeda \u2014 m\u1edf l\u1ea1i r\u1ed3i th\u1eed.")
        return null
    }
    val kb = file.length()
    AgsvMediaPrep.quaCoMotLan(kb)?.let { baoLenh(it); return null }
    // An empty file is never hashed and is reported as unreadable, the same as when hashing
    // throws.
    val sha = if (kb > 0) runCatching { AgsvUpKhuc.sha256(file) }.getOrNull() else null
    if (sha == null) { baoLenh("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c t\u1ec7p \u0111\u00e3 ch\u1ecdn."); return null }
    // A missing extension falls back by type, for example "anh" gives "jpg" and anything else
    // gives "mp4".
    val ext = file.extension.ifEmpty { if (loai == "anh") "jpg" else "mp4" }.lowercase()
    // Content already in the store keeps its existing path, so the same bytes are not stored twice
    // under a new name.
    val duong = engine.store.duongCuaSha(sha) ?: "@moi/$sha.$ext"
    engine.store.datTep(duong, file, sha, kb)
    engine.store.nguonMay.add(duong)
    return sha to AgsvNguonKe(duong, sha, kb, DeviceId.current(ctx), if (loai == "video") dai else null)
}

/** Thêm 1 cảnh từ tệp sau vị trí [sau]. Trả vị trí dự kiến của cảnh mới hoặc null. */
internal fun AgsvSuaCloud.themCanhCloud(file: File, loai: String, dai: Double?, sau: Int): Int? {
    // The 200 limit is checked before importing, so a full project writes nothing to the store.
    if (clips.size >= 200) { baoLenh("\u0110\u00e3 \u0111\u1ee7 200 c\u1ea3nh."); return null }
    val (sha, nk) = nhapNguonCloud(file, loai, dai) ?: return null
    // The expected position is computed before sending, while clips.size still reflects the scenes
    // before the insert.
    val vt = AgsvViTriThem.dich(sau, clips.size)
    val truoc = clips.size
    if (!lenh.guiLenh(listOf(AgsvUIDich.themCanh(sha, sau)), manifest = listOf(nk))) return null
    // The actual position is looked up by path after the send. A mismatch is only logged, and the
    // expected value is still returned.
    val that = AgsvViTriThem.noiRoi(clips, nk.duong)
    AgsvSuaLab.log("them sau=$sau du-kien=$vt that=${that ?: "?"} soCanh $truoc→${clips.size} ${if (that == vt) "OK" else "LECH"}")
    return vt
}

/** Uri "file" trỏ tới tệp có sẵn → AgsvMediaPrep.anhTuTep; còn lại → AgsvMediaPrep.anh.
 *  Dùng chung cho đơn lẻ + gallery. */
private fun AgsvSuaCloud.chuanHoaAnh(uri: Uri): AgsvMediaPrep.Ket {
    // Only a "file" Uri pointing at an existing regular file goes through anhTuTep.
    val raw = if (uri.scheme == "file") uri.path?.let { File(it) }?.takeIf { it.isFile } else null
    return if (raw != null) { AgsvSuaLab.log("chuanHoa anhTuTep path=${raw.path} size=${raw.length()}"); AgsvMediaPrep.anhTuTep(ctx, raw) } else AgsvMediaPrep.anh(ctx, uri)
}

/** Chuẩn hóa tệp trên Dispatchers.IO rồi nhập + thêm vào cảnh [canh].
 *  Trả id từ themVaoCanh hoặc null. Luôn xóa tệp đã chuẩn hóa khi xong. */
internal suspend fun AgsvSuaCloud.themVaoCanhTuTep(nguon: AgsvNguonChon, canh: Int): String? {
    // Declared outside try so finally can delete the normalized file on every exit path.
    var ket: AgsvMediaPrep.Ket? = null
    try {
        ket = withContext(Dispatchers.IO) {
            if (nguon.video) AgsvMediaPrep.video(ctx, nguon.uri) else chuanHoaAnh(nguon.uri)
        }
        AgsvSuaLab.log("vaoTuTep ket loai=${ket.loai} ${ket.kichThuoc}B canh=$canh cheDo=${cheDoLenh} idMay=${lenh.idMay != null}")
        val (sha, nk) = nhapNguonCloud(ket.file!!, ket.loai, ket.giay) ?: run { AgsvSuaLab.log("vaoTuTep LOI nhap: ${trangThaiLenh}"); return null }
        return themVaoCanh(ket.loai, sha, canh, listOf(nk)).also { AgsvSuaLab.log("vaoTuTep them id=${it ?: "null"} sha=${sha.take(8)}… trangThai=${trangThaiLenh}") }
    } catch (e: AgsvMediaPrep.Loi) { baoLenh(e.message ?: ""); AgsvSuaLab.log("vaoTuTep LOI: ${e.message}"); return null }
    catch (e: Exception) { AgsvSuaLab.log("vaoTuTep LOI ex: ${e.message}"); return null }
    finally { ket?.file?.delete() }
}

/** Thay nguồn media của clip tại vị trí 0-based [canh] bằng tệp mới (qua nhapNguonCloud).
 *  Trả true khi đã gửi lệnh. */
internal fun AgsvSuaCloud.thayNguonCanh(file: File, loai: String, dai: Double?, canh: Int): Boolean {
    if (canh !in clips.indices) return false
    val (sha, nk) = nhapNguonCloud(file, loai, dai) ?: return false
    return lenh.guiLenh(listOf(AgsvUIDich.thayNguon(canh, sha)), manifest = listOf(nk))
}

/** Thêm nhiều tệp thành nhiều cảnh, lần lượt theo thứ tự chọn; mỗi tệp đặt ngay sau cảnh vừa thêm.
 *  Dừng khi [huy] trả true hoặc đã đủ 200 cảnh. [tien] nhận số tệp đã xử lý, [khiThem] nhận vị trí cảnh mới. */
internal suspend fun AgsvSuaCloud.themGallery(ds: List<AgsvNguonChon>, sau: Int, huy: () -> Boolean, tien: (Int) -> Unit, khiThem: (Int) -> Unit): AgsvKetGallery {
    val ket = AgsvKetGallery()
    // Advancing to each new scene keeps the added scenes in selection order.
    var vt = sau            // đích cho tệp kế = ngay sau cảnh vừa thêm
    for ((i, chon) in ds.withIndex()) {
        // bo counts the current file and every later one, for example cancelling before file 3 of
        // 5 gives 3.
        if (huy()) { ket.bo = ds.size - i; AgsvSuaLab.log("gallery huy truoc tep ${i + 1}/${ds.size}"); break }
        if (clips.size >= 200) { ket.bo = ds.size - i; ket.ghiChu = "\u0110\u00e3 \u0111\u1ee7 200 c\u1ea3nh."; break }
        var k: AgsvMediaPrep.Ket? = null
        try {
            k = withContext(Dispatchers.IO) {
                if (chon.video) AgsvMediaPrep.video(ctx, chon.uri) else chuanHoaAnh(chon.uri)
            }
            val moi = themCanhCloud(k.file!!, k.loai, k.giay, vt)
            if (moi != null) { vt = moi; ket.ok++; khiThem(moi); AgsvSuaLab.log("gallery tep ${i + 1}/${ds.size} ok loai=${k.loai} ${k.kichThuoc}B canh=$moi tong=${clips.size}") }
            else { ket.loi++; AgsvSuaLab.log("gallery tep ${i + 1}/${ds.size} LOI them: ${lenh.trangThaiLenh}") }
        } catch (e: AgsvMediaPrep.Loi) {
            ket.loi++; baoLenh(e.message ?: ""); AgsvSuaLab.log("gallery tep ${i + 1}/${ds.size} LOI chuan hoa: ${e.message}")
        } catch (e: Exception) {
            ket.loi++; AgsvSuaLab.log("gallery tep ${i + 1}/${ds.size} LOI: ${e.message} trangThai=${lenh.trangThaiLenh}")
        } finally { k?.file?.delete() }
        // Progress advances for failed files too.
        tien(i + 1)
    }
    AgsvSuaLab.log("gallery xong ${ket.chu(ds.size)}")
    return ket
}
