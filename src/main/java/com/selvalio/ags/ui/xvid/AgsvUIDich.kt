package com.selvalio.ags.ui.xvid

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Dịch thao tác UI thành lệnh [AgsvLenhUI] (verb, cảnh, tham số). Thuần Kotlin (không Android) → test JVM được.
 * Cảnh được định danh "canh[<chỉ số>]"; lệnh toàn cục dùng cảnh rỗng.
 */
object AgsvUIDich {
    /**
     * Verbs checked by canKeoHeadSauAck.
     */
    val verbCanKeoHead = setOf(
        "timeline.duplicate", "timeline.source", "timeline.append", "item.motion",
    )

    /** %.3f (Locale.US) bỏ 0 đuôi và dấu chấm thừa; âm không ra "-0". */
    fun so(d: Double): String {
        // Examples: 2.0 gives "2", 1.23456 gives "1.235", and −0.0001 gives "-0.000", which is
        // trimmed to "-0" and then becomes "0". The dot check keeps the trailing zeros of an
        // integer part, so "10.000" becomes "10".
        var s = String.format(Locale.US, "%.3f", d)
        while (s.contains(".") && s.endsWith("0")) s = s.dropLast(1)
        if (s.endsWith(".")) s = s.dropLast(1)
        return if (s == "-0") "0" else s
    }

    /** Định danh cảnh theo chỉ số. */
    fun canh(i: Int) = "canh[$i]"

    /** Lệnh đặt giá trị chuỗi theo key; key lạ → null. fx/chuyen_kieu rỗng → "none", loc rỗng → "goc". */
    fun dat(c: Int, key: String, gia: String): AgsvLenhUI? = when (key) {
        "fx" -> AgsvLenhUI("fx.set", canh(c), listOf(gia.ifEmpty { "none" }))
        "loc" -> AgsvLenhUI("filter.set", canh(c), listOf(gia.ifEmpty { "goc" }))
        "phu" -> AgsvLenhUI("subtitle.set", canh(c), listOf(gia))
        "chuyen_kieu" -> AgsvLenhUI("transition.set", canh(c), listOf(gia.ifEmpty { "none" }))
        "chu", "chu_phu", "chu_style", "chu_anim", "chu_font" -> AgsvLenhUI("title.set", canh(c), listOf(key, gia))
        else -> null
    }

    /** Lệnh đặt giá trị số theo key; key lạ → null. */
    fun datSo(c: Int, key: String, v: Double): AgsvLenhUI? = when (key) {
        "dai" -> AgsvLenhUI("trim", canh(c), listOf("dai:${so(v)}"))
        "toc" -> AgsvLenhUI("speed", canh(c), listOf(so(v)))
        "vao" -> AgsvLenhUI("trim", canh(c), listOf("vao:${so(v)}"))
        "fx_k" -> AgsvLenhUI("fx.level", canh(c), listOf(so(v)))
        "chu_y" -> AgsvLenhUI("title.set", canh(c), listOf("chu_y", so(v)))
        else -> null
    }

    /** Cặp số [k] của clip thứ c nếu có đúng 2 phần tử; không thì bản sao của mau. */
    private fun cap(da: JSONObject, c: Int, k: String, mau: List<Double>): MutableList<Double> {
        // A missing clip, an absent key or a size other than 2 all yield a fresh copy of mau.
        // Callers write into the result, so mau itself is never modified.
        val cl = AgsvItem.dsClip(da).getOrNull(c)
        val s = cl?.let { J.soMang(it.opt(k)) }
        return if (s != null && s.size == 2) s else mau.toMutableList()
    }

    /** Đặt phần tử idx của cặp key rồi sinh lệnh zoom.set; idx ngoài khoảng hoặc key lạ → null. */
    fun datMang(da: JSONObject, c: Int, key: String, idx: Int, v: Double, mau: List<Double>): AgsvLenhUI? {
        val a = cap(da, c, key, mau)
        // Only index 0 or 1 passes, because the list always has two elements here.
        if (idx !in a.indices) return null
        a[idx] = v
        return when (key) {
            "tam", "tam2" -> AgsvLenhUI("zoom.set", canh(c), listOf("$key:${so(a[0])},${so(a[1])}"))
            "zoom" -> AgsvLenhUI("zoom.set", canh(c), listOf("a:${so(a[0])}", "b:${so(a[1])}"))
            else -> null
        }
    }

    /** Bật/tắt tâm 2: tắt → "tam2:off"; bật → đặt tại tâm hiện tại (mặc định 0.5, 0.5). */
    fun datTam2(da: JSONObject, c: Int, bat: Boolean): AgsvLenhUI {
        if (!bat) return AgsvLenhUI("zoom.set", canh(c), listOf("tam2:off"))
        // Turning tam2 on copies the current tam, or (0.5, 0.5) when the clip has no valid tam.
        val t = cap(da, c, "tam", listOf(0.5, 0.5))
        return AgsvLenhUI("zoom.set", canh(c), listOf("tam2:${so(t[0])},${so(t[1])}"))
    }

    /** Làm chẵn và kẹp trong [240, 4096]. */
    private fun evenClamp(v: Int) = min(4096, max(240, (v / 2) * 2))
    /**
     * An empty scene marks a global command.
     */
    fun khung(w: Int, h: Int) = AgsvLenhUI("frame.size", "", listOf(evenClamp(w).toString(), evenClamp(h).toString()))

    /** Âm lượng nhạc nền. */
    fun amVol(v: Double) = AgsvLenhUI("music.gain", "", listOf(so(v)))

    /** Lọc màu / chuyển cảnh chung cho toàn bộ (cảnh rỗng); rỗng → "none". */
    fun tong(s: String) = AgsvLenhUI("filter.all", "", listOf(s.ifEmpty { "none" }))
    fun chuyenChung(s: String) = AgsvLenhUI("transition.all", "", listOf(s.ifEmpty { "none" }))
    fun chuyenDai(v: Double) = AgsvLenhUI("transition.len", "", listOf(so(v)))

    /** Sửa chữ / thời gian của phụ đề thứ k trong cảnh c. */
    fun phuDeChu(c: Int, k: Int, chu: String) = AgsvLenhUI("subtitle.text", canh(c), listOf(k.toString(), chu))
    fun phuDeKeo(c: Int, k: Int, dau: Double, cuoi: Double) =
        AgsvLenhUI("subtitle.time", canh(c), listOf(k.toString(), so(dau), so(cuoi)))

    /** Lệnh dòng thời gian: di chuyển, xoá, nhân đôi cảnh. */
    fun chuyenCanh(tu: Int, den: Int) = AgsvLenhUI("timeline.move", "", listOf(tu.toString(), den.toString()))
    fun xoaCanh(i: Int) = AgsvLenhUI("timeline.delete", "", listOf(i.toString()))
    fun nhanDoiCanh(i: Int) = AgsvLenhUI("timeline.duplicate", "", listOf(i.toString()))

    /** Có lệnh nào thuộc [verbCanKeoHead] không. */
    fun canKeoHeadSauAck(verbs: List<String>) = verbs.any { it in verbCanKeoHead }

    /** Đổi nguồn của cảnh canh sang tệp sha. */
    fun thayNguon(canh: Int, sha: String) = AgsvLenhUI("timeline.source", "", listOf(canh.toString(), sha))

    /** Thêm cảnh mới từ sha; sau != null → chèn sau cảnh đó. */
    fun themCanh(sha: String, sau: Int?) = AgsvLenhUI(
        "timeline.add", "", listOf(sha) + (if (sau != null) listOf("after:$sau") else emptyList()),
    )

    /** Lệnh dòng thời gian không được gộp. */
    fun gopDuoc(l: AgsvLenhUI): Boolean = l.verb !in listOf(
        "timeline.move", "timeline.delete", "timeline.duplicate", "timeline.add", "timeline.source",
    )
}
