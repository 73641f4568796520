package com.selvalio.ags.ui.xvid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * API sửa dự án trên host của máy đích (giao thức agsv_*): mở phiên sửa, đọc dự án,
 * tìm/thêm xvid và nạp tệp theo khúc.
 */
class AgsvSuaAPI(
    private val ctx: Context,
    private val session: AGSSession,
    val target: ConvTarget?,
    val p: String,
) {
    /** Lỗi kèm mã HTTP (0 = không phải lỗi HTTP). */
    class Loi(msg: String, val code: Int = 0) : Exception(msg) {
        val text: String get() = message ?: ""
        /** 1..499 (trừ 429) = lỗi phía client → không thử lại. */
        val vinHien: Boolean get() = code in 1..499 && code != 429
    }

    /** Dự án đọc từ host đích: nội dung, rev, bảng đường và kích thước tệp. */
    data class DuAnDay(val duAn: JSONObject, val rev: Int, val duong: Map<String, String>, val tep: Map<String, Long>)
    /** Kết quả sau khi ghép xong một tệp đã nạp. */
    data class TepMoi(val rev: Int, val duong: String, val kichThuoc: Long, val mime: String)

    var ve = ""
        private set
    // đường tệp → id phiên nạp còn treo (chờ ghép lại)
    private val phienTreo = HashMap<String, String>()
    /**
     * Before mo() succeeds, ve is empty and this yields just "?ve=".
     */
    val q: String get() = "?ve=" + Uri.encode(ve) // mọi endpoint agsv đều kèm ?ve=<ve>

    /**
     * A new HostClient is built on every access. It throws Loi when there is no target.
     */
    private val client: HostClient
        @Throws(Loi::class)
        get() = target?.let { HostClient(ctx, session, it) } ?: throw Loi("Không có máy tính")

    /** POST /agsv/{p}/mo → {ve}; lưu ve cho các lệnh sau. */
    fun mo() {
        val o = runCatching { JSONObject(client.rawPost("api/agsv/$p/mo", "{}")) }
        o.exceptionOrNull()?.let { e ->
            throw Loi(e.message ?: "Không mở được phiên sửa")
        }
        // A response without ve is treated as failure, and the previous ve is kept.
        ve = o.getOrThrow().optString("ve").ifEmpty { throw Loi("Không mở được phiên sửa") }
    }

    fun duAnDay(): DuAnDay {
        val j = JSONObject(client.rawGet("api/agsv/$p/du-an$q"))
        val da = j.optJSONObject("du_an") ?: throw Loi("Dự án không đọc được")
        val duong = j.optJSONObject("duong")?.let { js ->
            mutableMapOf<String, String>().also { m -> js.keys().forEach { k -> m[k] = js.optString(k) } }
        } ?: emptyMap()
        val tep = j.optJSONObject("tep")?.let { js ->
            mutableMapOf<String, Long>().also { m -> js.keys().forEach { k -> m[k] = js.optJSONObject(k)?.optLong("kich_thuoc") ?: 0L } }
        } ?: emptyMap()
        // rev is 0 when the host omits it.
        return DuAnDay(da, j.optInt("rev"), duong, tep)
    }

    fun bangDuongHost(): Map<String, String> = duAnDay().duong

    /** Mở dự án trên cloud; trả (p, danh sách còn thiếu) hoặc null khi lỗi. */
    fun cloudMo(pid: String): Pair<String, List<String>>? = runCatching {
        val b = JSONObject().put("pid", pid).toString()
        val j = JSONObject(client.rawPostSlow("api/agsv/cloud/mo", b, 60))
        val pp = j.optString("p")
        // This returns from cloudMo directly, because runCatching is inline.
        if (pp.isEmpty()) return null
        val thieu = j.optJSONArray("thieu"); val n = thieu?.length() ?: 0
        pp to List(n) { thieu!!.optString(it) }
    }.getOrNull()

    /** Trạng thái truyền p2p theo sha; null khi không hỏi được host. */
    data class P2P(val sha: String, val tt: String, val da: Long, val tong: Long, val may: String, val loi: String)
    fun p2pTrangThai(pid: String): List<P2P>? = runCatching {
        val j = JSONObject(client.rawGet("api/xvid/p2p/trang-thai?pid=" + Uri.encode(pid)))
        // A missing "shas" array gives null, the same as a failed request.
        val a = j.optJSONArray("shas") ?: return@runCatching null
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull { o ->
            val sha = o.opt("sha") as? String ?: return@mapNotNull null
            val st = o.opt("trang_thai") as? String ?: return@mapNotNull null
            P2P(sha, st, o.optLong("da"), o.optLong("tong"), o.optString("may"), o.optString("loi"))
        }
    }.getOrNull()

    @Throws(Loi::class)
    fun danhMucRaw(them: String): String =
        client.rawGet("api/agsv/danh-muc$q$them")

    /** Tải nội dung tệp theo sha. */
    @Throws(HostClient.HostException::class, Loi::class, IOException::class)
    fun taiTep(sha: String): ByteArray =
        client.bytes("api/agsv/$p/tep/$sha$q")

    /** Tìm xvid trên host; kết quả phân tích ở AgsvTimParse.phanTich. */
    fun xvidTim(tu: String, loai: String, n: Int): Pair<List<AgsvKQTim>, List<String>> {
        val body = JSONObject().put("q", tu).put("loai", loai).put("n", n).toString()
        val text = try {
            client.rawPostSlow("api/agsv/$p/xvid/search$q", body, 45)
        } catch (e: HostClient.HostException) {
            throw Loi(e.message ?: "HTTP ${e.code}")
        } catch (e: Exception) { throw Loi(e.message ?: "Mất kết nối") }
        return AgsvTimParse.phanTich(text)
    }

    /** Ảnh thu nhỏ của một kết quả xvid; null khi lỗi. */
    fun xvidThumb(id: String): Bitmap? {
        // "-_.:" stay unescaped in the id.
        val sId = Uri.encode(id, "-_.:")
        return runCatching {
            val bA = client.bytes("api/agsv/$p/xvid/thumb$q&id=$sId")
            BitmapFactory.decodeByteArray(bA, 0, bA.size)
        }.getOrNull()
    }

    /** Thêm kết quả tìm được vào dự án. Trả (sha, daCo). */
    fun xvidThem(id: String, after: Int): Pair<String, Boolean> {
        // after is sent as a string.
        val body = JSONObject().put("id", id).put("after", after.toString()).toString()
        val s = try { client.rawPostSlow("api/agsv/$p/xvid/search-add$q", body, 1500) }
        catch (e: HostClient.HostException) { throw httpLoi(e) }
        catch (e: Exception) { throw Loi(e.message ?: "Mất kết nối") }
        // An unparsable reply gives an empty sha and daCo = false.
        val j = runCatching { JSONObject(s) }.getOrNull() ?: JSONObject()
        return j.optString("sha") to j.optBoolean("da_co")
    }

    /** Loi mang kèm mã HTTP để xét vinHien. */
    private fun httpLoi(e: HostClient.HostException) = Loi(e.message ?: "HTTP ${e.code}", e.code)

    /** Đẩy tệp theo sha; tệp lớn hơn 8 MiB đi qua nạp theo khúc. */
    fun dayTheoSha(m: AgsvDayNguon.Muc, file: File) {
        // 8388608 = 8 × 1024 × 1024. A file of exactly 8 MiB still goes in one POST. Larger ones
        // are chunked with rev 0 and no progress callback.
        if (m.size > 8388608L) {
            themTepKhuc(file, m.loai, 0, m.duong, null)
            return
        }
        // "/" stays unescaped so path separators reach the host literally.
        val enc = Uri.encode(m.duong, "@/-_.~")
        try {
            client.postOctet(
                "api/agsv/$p/tep/sha/${m.sha}$q&duong=$enc", file,
                headers = mapOf("X-Agsv-Loai" to m.loai), timeoutSec = 900,
            )
        } catch (e: HostClient.HostException) {
            throw httpLoi(e)
        } catch (e: Loi) {
            throw e
        } catch (e: Exception) {
            throw Loi(e.message ?: "Mất kết nối")
        }
    }

    /** Nạp tệp theo khúc rồi ghép; phiên treo (507) của cùng tệp được ghép lại trước. */
    fun themTepKhuc(file: File, loai: String, rev: Int, duong: String? = null, tienDo: ((Double) -> Unit)?): TepMoi {
        val tong = file.length()
        val sha = AgsvUpKhuc.sha256(file)
        val key = file.path
        val treo = phienTreo[key]
        // A pending session for the same file path is merged first, without re-uploading. A 404
        // means the host no longer has it, so a fresh upload starts. Any other error propagates.
        if (treo != null) {
            try {
                return xongPhien(treo, rev, duong, key)
            } catch (loi: Loi) {
                if (loi.code != 404) throw loi
                phienTreo.remove(key)
            }
        }
        val moBody = JSONObject().put("loai", loai).put("kich_thuoc", tong).put("sha256", sha)
        if (duong != null) moBody.put("duong", duong)
        val d0 = try {
            client.rawPost("api/agsv/$p/tep/phien$q", moBody.toString())
        } catch (e: HostClient.HostException) {
            throw httpLoi(e)
        }
        // An empty id fails before any chunk is sent, so there is nothing to delete.
        val id = JSONObject(d0).optString("id").ifEmpty { throw Loi("Không mở được phiên nạp", 0) }
        var xongOK = false
        try {
            val tk = AgsvUpKhuc.soKhuc(tong)
            FileInputStream(file).use { stream ->
                for (i in 0 until tk) {
                    val coKhuc = AgsvUpKhuc.coKhuc(i, tong)
                    val bs = ByteArray(coKhuc)
                    var daDoc = 0
                    while (daDoc < coKhuc) {
                        val read = stream.read(bs, daDoc, coKhuc - daDoc)
                        if (read <= 0) break
                        daDoc += read
                    }
                    var lan = 0
                    while (true) {
                        try {
                            // Only the bytes actually read are sent. If the file ends early, the
                            // last chunk is shorter than coKhuc rather than padded with zeros.
                            client.putOctet("api/agsv/$p/tep/phien/$id$q&n=$i", bs.copyOf(daDoc))
                            break
                        } catch (e: HostClient.HostException) {
                            val loi = httpLoi(e)
                            // Codes 1..499 other than 429 fail at once. Others are retried up to
                            // NGHI.size times, sleeping NGHI[lan] seconds before each retry.
                            if (loi.vinHien) throw loi
                            if (lan >= AgsvUpKhuc.NGHI.size) throw loi
                            Thread.sleep(AgsvUpKhuc.NGHI[lan] * 1000L)
                            lan++
                        }
                        // host có thể đã nhận khúc dù trả lỗi
                        val phien = runCatching { JSONObject(client.rawGet("api/agsv/$p/tep/phien/$id$q")) }.getOrNull()
                        if (phien != null && phien.optInt("da_nhan") > i) break
                    }
                    // This is the fraction of chunks done. For example, with tk = 4 the callback
                    // gets 0.25, 0.5, 0.75, 1.0.
                    tienDo?.invoke((i + 1).toDouble() / tk)
                }
            }
            xongOK = true
            return xongPhien(id, rev, duong, key)
        } catch (e: Throwable) {
            // The session is deleted only if chunk upload did not finish. Once xongOK is set, a
            // failed merge (such as 507) leaves the session on the host so it can be resumed from
            // phienTreo.
            if (!xongOK) {
                runCatching { client.rawRequest("DELETE", "api/agsv/$p/tep/phien/$id$q") }
            }
            throw e
        }
    }

    /** Ghép phiên nạp; khi host thiếu chỗ (507) giữ phiên treo để gửi lại. */
    @Throws(Loi::class, JSONException::class)
    private fun xongPhien(id: String, rev: Int, duong: String?, key: String): TepMoi {
        // rev is sent only when no target path is given.
        val path = "api/agsv/$p/tep/phien/$id/xong$q" + (if (duong == null) "&rev=$rev" else "")
        try {
            val j = JSONObject(client.rawPostSlow(path, "{}", 600))
            phienTreo.remove(key)
            return TepMoi(j.optInt("rev"), j.optString("duong"), j.optLong("kich_thuoc"), j.optString("mime"))
        } catch (e: HostClient.HostException) {
            // 507 is the one case that keeps the session pending. Every other HTTP error drops it.
            if (e.code == 507) {
                phienTreo[key] = id
                throw Loi(
                    "Máy chủ thiếu dung lượng trống để ghép tệp. Giải phóng ổ đĩa rồi bấm gửi lại (không phải tải lại từ đầu).",
                    507,
                )
            }
            phienTreo.remove(key)
            throw httpLoi(e)
        }
    }

    /** Huỷ mọi phiên nạp còn treo. */
    fun huyTreo() {
        // Delete failures are ignored. The map is cleared regardless.
        for ((_, id) in phienTreo) {
            runCatching { client.rawRequest("DELETE", "api/agsv/$p/tep/phien/$id$q") }
        }
        phienTreo.clear()
    }
}
