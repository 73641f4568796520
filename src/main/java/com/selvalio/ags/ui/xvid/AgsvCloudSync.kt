package com.selvalio.ags.ui.xvid

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.DeviceId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Đồng bộ cloud cho 1 dự án: GET/PUT dự án theo rev, so bản cloud với bản đang mở
 * để phát hiện bản khác từ máy khác (báo cho người dùng chọn, không ghi đè âm thầm).
 */
class AgsvCloudSync(private val ctx: Context, private val session: AGSSession, val pid: String) {

    sealed class Trang {
        object ChuaCo : Trang()                            // trạng thái ban đầu
        data class DaDongBo(val rev: Long) : Trang()
        data class Loi(val s: String) : Trang()
        data class XungDotT(val x: XungDot) : Trang()      // cloud có bản khác từ máy khác
    }

    /** Bản cloud cạnh tranh (rev, dự án, thiết bị thắng). */
    data class XungDot(val winnerRev: Long, val winnerDuAn: JSONObject, val winnerDevice: String)

    var trang by mutableStateOf<Trang>(Trang.ChuaCo)
    /** Số mục manifest nằm ở máy khác (không phải host, không phải máy này). */
    var soNguonMayKhac by mutableStateOf(0); private set

    // Callback do host cấp.
    var manifest: (JSONObject) -> org.json.JSONArray = { org.json.JSONArray() }
    var duAnXuat: () -> JSONObject = { JSONObject() }
    var nhanBanCloud: (JSONObject) -> Unit = {}

    /** rev đã đồng bộ cuối, lưu theo pid. */
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences("agsv.cloud", Context.MODE_PRIVATE)
    /**
     * This is 0 for a pid that was never synced.
     */
    var lastRev: Long
        get() = prefs.getLong("agsv.cloudrev.$pid", 0L)
        set(v) = prefs.edit().putLong("agsv.cloudrev.$pid", v).apply()

    /** Mở dự án: GET cloud, so cx với bản đã-đồng-bộ-cuối; phát hiện bản khác-máy. */
    suspend fun kiemKhiMo(hostDuAn: JSONObject) {
        if (pid.isEmpty()) return
        val c = runCatching {
            XvidCloud.send(session, XvidCloud.req(ctx, session, "GET", "api/app/xvid/projects/$pid", "2"))
        }.getOrElse {
            trang = Trang.Loi("không tới cloud")
            return
        }
        when (val k = kiemKQ(c.code, c.body, lastRev, hostDuAn, DeviceId.current(ctx))) {
            is KiemKQ.Loi -> trang = Trang.Loi(k.s)
            KiemKQ.DayLen -> day(hostDuAn) // cloud chưa có → đẩy bản này lên
            is KiemKQ.Khac -> {
                soNguonMayKhac = k.nguonMayKhac
                trang = Trang.XungDotT(k.x)
            }
            is KiemKQ.DongBo -> {
                soNguonMayKhac = k.nguonMayKhac
                // On a conflict lastRev is left unchanged until the user picks a side in chon().
                lastRev = k.rev
                trang = Trang.DaDongBo(k.rev)
            }
        }
    }

    /** Đẩy bản hiện tại lên cloud, kèm baseRev = lastRev. */
    suspend fun day(da: JSONObject) {
        if (pid.isEmpty()) return
        val body = JSONObject()
            .put("du_an", da)
            .put("manifest", manifest(da))
            .put("device", DeviceId.current(ctx))
        val c = runCatching {
            XvidCloud.send(session, XvidCloud.req(ctx, session, "PUT", "api/app/xvid/projects/$pid", "2", lastRev, body))
        }.getOrElse {
            trang = Trang.Loi("không tới cloud")
            return
        }
        val t = dayKQ(c.code, c.body, lastRev)
        // lastRev only advances on success, so after a 409 the next push still uses the old base.
        if (t is Trang.DaDongBo) lastRev = t.rev
        trang = t
    }

    /** User chọn bản khi có khác-máy: giữ-của-tôi (đè cloud) hoặc nhận-bản-cloud. Rồi DELETE conflicts cũ. */
    suspend fun chon(giuCuaToi: Boolean) {
        // This does nothing unless the current state is a conflict.
        val x = (trang as? Trang.XungDotT)?.x ?: return
        if (giuCuaToi) {
            // Setting the base to the winner's rev first makes the PUT in day() claim the winning
            // version as its base, so the overwrite targets that rev.
            lastRev = x.winnerRev          // đặt baseRev = winner rồi đè
            day(duAnXuat())
        } else {
            nhanBanCloud(x.winnerDuAn)      // nhận dự án cloud
            lastRev = x.winnerRev
            trang = Trang.DaDongBo(x.winnerRev)
        }
        // dọn conflict rows cũ (best-effort)
        runCatching {
            // Cleanup runs even if the push above failed. Any failure here is swallowed.
            val r = XvidCloud.send(session, XvidCloud.req(ctx, session, "GET", "api/app/xvid/projects/$pid/conflicts", "2"))
            val arr = org.json.JSONObject(r.body).optJSONArray("conflicts")
            // Conflict entries without a numeric id are skipped.
            val ids = (0 until (arr?.length() ?: 0)).mapNotNull {
                ((arr?.optJSONObject(it)?.opt("id")) as? Number)?.toLong()
            }
            for (id in ids) XvidCloud.send(
                session,
                XvidCloud.req(ctx, session, "DELETE", "api/app/xvid/projects/$pid/conflicts/$id", "2")
            )
        }
    }

    companion object {
        sealed class KiemKQ {
            object DayLen : KiemKQ()
            data class Loi(val s: String) : KiemKQ()
            data class DongBo(val rev: Long, val nguonMayKhac: Int) : KiemKQ()
            data class Khac(val x: XungDot, val nguonMayKhac: Int) : KiemKQ()
        }

        /** Phân loại 1 GET cloud — hàm thuần. */
        fun kiemKQ(code: Int, body: String, lastRev: Long, hostDuAn: JSONObject, device: String): KiemKQ {
            // A 404 is checked before the body is parsed, because here it means the project is not
            // in the cloud yet.
            if (code == 404) return KiemKQ.DayLen
            val p = runCatching { JSONObject(body).getJSONObject("project") }.getOrNull()
            val rev = (p?.opt("rev") as? Number)?.toLong()
            val du = p?.optJSONObject("du_an")
            // Any other non-200 code, or a project missing rev or du_an, becomes an error carrying
            // only the status code.
            if (code != 200 || p == null || rev == null || du == null)
                return KiemKQ.Loi("cloud $code")
            val mf = p.optJSONArray("manifest")
            var kh = 0
            for (i in 0 until (mf?.length() ?: 0)) {
                val w = mf?.optJSONObject(i)?.opt("where") as? String
                // Entries with a missing or non-string "where" also count as another machine,
                // because null matches neither "host" nor this device.
                if (w != "host" && w != device) kh++
            }
            // A different rev alone is not a conflict. If the cloud content matches the open
            // project after canonJson, it counts as synced and the new rev is adopted.
            return if (rev != lastRev && J.canon(du) != J.canon(hostDuAn))
                KiemKQ.Khac(XungDot(rev, du, (p.opt("device") as? String) ?: "?"), kh)
            else KiemKQ.DongBo(rev, kh)
        }

        /** Phân loại 1 PUT cloud (200 ghi mới / 409 winner) — thuần. */
        fun dayKQ(code: Int, body: String, lastRev: Long): Trang {
            val j = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            return when (code) {
                // A 200 response without a numeric rev falls back to lastRev + 1.
                200 -> Trang.DaDongBo(((j.opt("rev") as? Number)?.toLong()) ?: (lastRev + 1))
                409 -> {
                    val w = j.optJSONObject("winner") ?: JSONObject()
                    Trang.XungDotT(XungDot(
                        (j.opt("rev") as? Number)?.toLong() ?: 0L,
                        w.optJSONObject("du_an") ?: JSONObject(),
                        (w.opt("device") as? String) ?: "?"))
                }
                else -> Trang.Loi("cloud $code: ${(j.opt("error") as? String) ?: ""}")
            }
        }
    }
}
