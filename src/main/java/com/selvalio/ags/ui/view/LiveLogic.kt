package com.selvalio.ags.ui.view

import com.selvalio.ags.util.str
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Logic thuần của LIVE — parse/format/quyết định.
 */
object LiveLogic {
    /**
     * tenMan compares this code against Man.ma.
     */
    const val ABA = "aba/0"                                   // mã của màn ABA
    const val KHOA_MSG = "Máy đang khoá — không gõ/bấm được"
    /**
     * Drag deltas are doubled. For example, x = 100 and dx = 30 give 160, which is then clamped to
     * 0..w.
     */
    const val HE_SO_NHAY = 2.0                                 // hệ số nhân khoảng dời
    val CHU_KY = listOf(1, 2, 3, 5, 10)
    val MUC_NEN = listOf("manh" to "Mạnh", "vua" to "Vừa", "khong" to "Không")

    /** Màn từ body trạng thái máy: `{man:[{index,ma,label|name|nhan,width,height},...]}`; bỏ mục không có `index`. */
    @Throws(JSONException::class)
    fun parseMans(json: String): List<Man> {
        // A missing "man" array gives an empty list, but a body that is not a JSON object throws
        // JSONException.
        val arr = JSONObject(json).optJSONArray("man") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i)
            // Entries that are not objects or lack "index" are dropped. Null width or height stay
            // null instead of becoming 0.
            if (o == null || !o.has("index")) null
            else Man(o.getInt("index"), o.optInt("width").takeIf { !o.isNull("width") },
                o.optInt("height").takeIf { !o.isNull("height") },
                listOf("label", "name", "nhan").map { o.str(it) }.firstOrNull { it.isNotEmpty() },
                o.str("ma").ifEmpty { null })
        }
    }

    /** Chuẩn hoá mảng `shots` -> list<Shot>; bỏ mục hỏng/thiếu ảnh. */
    fun parseShots(arr: JSONArray?): List<Shot> =
        (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr?.optJSONObject(i) ?: return@mapNotNull null
            val b64 = o.str("anh_base64")
            // Shots without image data are skipped, so callers never get an empty anh_base64.
            if (b64.isEmpty()) null
            else Shot(o.optInt("man"), b64, o.optInt("width").takeIf { it > 0 }, o.optInt("height").takeIf { it > 0 })
        }

    /** `chuot_ao` từ 1 mảnh, hoặc null nếu thiếu `x`/`y`. */
    fun parseChuotAo(o: JSONObject?): ChuotAo? =
        if (o == null || !o.has("x") || !o.has("y")) null
        else ChuotAo(o.optInt("x"), o.optInt("y"), o.optDouble("width", 0.0), o.optDouble("height", 0.0))

    /** Sắp: màn ABA lên ĐẦU, còn lại tăng theo số màn. */
    fun sortShots(shots: List<Shot>, abaIdx: Int?): List<Shot> =
        shots.sortedWith(compareBy({ if (abaIdx != null && it.man == abaIdx) 0 else 1 }, { it.man }))

    /** Tên menu `Man`: ABA -> "Trình duyệt có ABA", còn lại "<label máy> (chỉ xem)". */
    fun tenMan(m: Man): String =
        if (m.ma == ABA) "Trình duyệt có ABA" else ("${m.label ?: "Màn ${m.index}"} (chỉ xem)")

    /** Body `POST /chup`: chọn nhiều màn + mức nén; ABA kèm `tam_ngam`. */
    fun chupBody(selected: Collection<Int>, mucNen: String, abaSelected: Boolean): JSONObject =
        JSONObject().put("man", JSONArray(selected.sorted())).put("muc_nen", mucNen)
            .also { if (abaSelected) it.put("tam_ngam", true) }

    /** Vị trí tâm ngắm sau khi dời HE_SO_NHAY lần, rồi kẹp trong khung. */
    fun clampNgam(x: Double, y: Double, dx: Double, dy: Double, w: Double, h: Double): Pair<Double, Double> =
        (x + HE_SO_NHAY * dx).coerceIn(0.0, w) to (y + HE_SO_NHAY * dy).coerceIn(0.0, h)

    /** Phân loại lỗi `POST /mac-chuot`: 403 -> (true, null); còn lại -> (false, thông báo lỗi). */
    fun chuotError(code: Int, msg: String?): Pair<Boolean, String?> =
        if (code == 403) true to null else false to (msg ?: "HTTP $code")

    /**
     * Phân loại CHẠM trên ảnh LIVE:
     *   · 1 ngón <300ms rê<12px -> trái, kèm cờ đúp khi lần chạm thứ hai đến trong <400ms.
     *   · 2 ngón trở lên <450ms -> phải.
     *   · KHÁC -> null.
     */
    fun classifyTap(maxFingers: Int, durationMs: Long, maxMovePx: Float, secondTapWithinMs: Long?): Pair<String, Boolean>? {
        // Multi-finger touches are checked first, so the one-finger 300 ms and 12 px limits never
        // apply to them. For example, 2 fingers held for 400 ms give ("phai", false).
        if (maxFingers >= 2) return if (durationMs < 450) "phai" to false else null
        if (durationMs >= 300 || maxMovePx >= 12f) return null
        // The double flag needs a second tap that arrived under 400 ms later. A null gap, or one
        // of 400 ms or more, gives a plain left tap.
        return "trai" to (secondTapWithinMs != null && secondTapWithinMs < 400)
    }

    /**
     * Body `POST /ban-phim`, RA NULL nếu KHÔNG có đúng MỘT trong (text, phim).
     */
    fun banPhimBody(dich: String, text: String?, phim: String?): JSONObject? {
        val hasText = !text.isNullOrEmpty()
        val hasPhim = !phim.isNullOrEmpty()
        // An empty string counts as absent. Both given or neither given returns null.
        if (hasText == hasPhim) return null
        val body = JSONObject().put("dich", dich)
        if (hasText) body.put("text", text) else body.put("phim", phim)
        return body
    }

    /**
     * Body `POST /mac-chuot` cho cú bấm trên màn. Nút "double" gửi thành nút trái kèm `doi = true`.
     */
    fun chuotManBody(man: Int, x: Double, y: Double, nutUi: String): JSONObject {
        // Only "double" is rewritten, to "left" with doi = true. Every other button is sent as
        // given with doi = false.
        val doi = nutUi == "double"
        return JSONObject().put("man", man).put("x", x).put("y", y)
            .put("nut", if (doi) "left" else nutUi).put("doi", doi)
    }

    /**
     * HTTP 423 = máy đang khoá: trả `msg` nếu có, không thì câu mặc định. Ngoài 423 -> null.
     */
    fun khoaMsg(code: Int, msg: String?): String? = when {
        // Only 423 yields a message. An empty msg falls back to KHOA_MSG.
        code != 423 -> null
        !msg.isNullOrEmpty() -> msg
        else -> KHOA_MSG
    }

    /** true khi không phải màn máy. */
    fun isDupZoomUi(manMay: Boolean): Boolean = !manMay

    /**
     * Tên file cache cho 1 key: ký tự không phải chữ/số -> `_`, tối đa 80 ký tự.
     */
    fun cacheFileName(key: String): String =
        "live-" + key.map { c -> if (c.isLetterOrDigit()) c else '_' }.take(80).joinToString("") + ".json"
}
