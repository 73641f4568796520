package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Logic DỰNG của host xvid.
 *
 * Toán kế hoạch (đầu/cuối/kênh từng cảnh, có chuyển) · crop phủ-kín (center-crop) · kế hoạch
 * nhạc nền · GÁN LUÂN PHIÊN kênh xen (vòng-tròn qua kênh trống) · transition = bảng geometry
 * (xem [AgsvTrans]).
 */
object AgsvDung {

    /** Khung render — từ `khung`, mặc định 9:16. */
    fun khung(da: JSONObject): Pair<Int, Int> {
        val k = da.optJSONArray("khung")
        val w = (k?.opt(0) as? Number)?.toDouble() ?: 720.0
        // Height is taken from the last element. A one-element khung uses the same value for width
        // and height.
        val h = (k?.opt(if (k.length() > 0) k.length() - 1 else 0) as? Number)?.toDouble() ?: 1280.0
        return w.toInt() to h.toInt()
    }

    /** Âm cảnh 0..1 — không có hoặc không hữu hạn → null. */
    fun amCanh(c: JSONObject): Double? {
        val v = (c.opt("am") as? Number)?.toDouble() ?: return null
        if (!v.isFinite()) return null
        return min(1.0, max(0.0, v))
    }

    /** Tiếng cảnh: tieng=false → tắt · có amCanh → amCanh>0.001 · không thì bật khi không có nhạc nền. */
    fun tiengCanh(c: JSONObject, coNhac: Boolean): Boolean {
        // Only a boolean false mutes. Other values fall through.
        if (c.opt("tieng") == false) return false
        val a = amCanh(c)
        // A volume at or below 0.001 counts as silent.
        if (a != null) return a > 0.001
        return !coNhac
    }

    private fun itemsTep(v: Any?): List<String> =
        objs(v as? JSONArray).map { strOr(it, "tep") }.filter { it.isNotEmpty() }

    /** Liệt kê nguồn cần có phía máy. */
    fun nguon(da: JSONObject): List<String> {
        val cs = clips(da)
        val out = mutableListOf<String>()
        for (c in cs) for (k in listOf("video", "anh")) {
            val v = strOr(c, k); if (v.isNotEmpty()) { out.add(v); break }
        }
        for (c in cs) out.addAll(itemsTep(c.opt("items")))
        val itemsDa = itemsTep(da.opt("items"))
        val gocDa = strOr(da, "am")
        // Project items are listed only when background music exists, after it, with duplicates of
        // that file dropped.
        return if (gocDa.isNotEmpty()) out + listOf(gocDa) + itemsDa.filter { it != gocDa } else out
    }

    /** Một bản nhạc có dòng thời gian trong render. */
    data class Nhac(
        val duong: String, val vao: Double, val dai: Double?, val at: Double,
        val toiDa: Double, val vol: Double, val dan: Double, val tat: Double,
    ) {
        /** (vao tệp, dài mẩu) hoặc null nếu tệp quá ngắn/rỗng. */
        fun doan(daiTep: Double): Pair<Double, Double>? {
            if (duong.isEmpty() || toiDa <= 0.01 || !daiTep.isFinite()) return null
            // The in-point is kept at least 0.05 s before the file end. Example: file 10 s, vao 12
            // gives v = 9.95 and a 0.05 s piece.
            val v = min(max(0.0, vao), max(0.0, daiTep - 0.05))
            val conLai = min(daiTep - v, toiDa)
            val dd = min(dai ?: conLai, conLai)
            return if (dd > 0.01) v to dd else null
        }
    }

    private fun nhacNumber(o: JSONObject, k: String): Double? {
        val v = (o.opt(k) as? Number)?.toDouble() ?: return null
        return if (v.isFinite()) v else null
    }

    /** Item nhạc hợp lệ theo LOẠI, chưa bị tắt. */
    private fun nhacClips(v: Any?): List<JSONObject> =
        objs(v as? JSONArray)
            .filter { strOr(it, "loai") == "nhac" && it.opt("bat") != false }

    /** Nhạc nền → kế hoạch âm. Dùng CANH gán-track (cả clip). */
    fun nhac(da: JSONObject, kh: KeHoach): List<Nhac> {
        val out = mutableListOf<Nhac>()
        val goc = strOr(da, "am")
        if (goc.isNotEmpty() && kh.tong > 0) {
            // Only the first music item of the project configures the background track. With none,
            // all settings use defaults.
            val it = nhacClips(da.opt("items")).firstOrNull() ?: JSONObject()
            out += Nhac(
                goc, nhacNumber(it, "vao") ?: 0.0, nhacNumber(it, "dai"), 0.0, kh.tong,
                nhacNumber(da, "am_vol") ?: 1.0, nhacNumber(it, "dan") ?: 0.0, nhacNumber(it, "tat") ?: 0.0,
            )
        }
        clips(da).forEachIndexed { i, c ->
            val cn = kh.canh.firstOrNull { it.idx == i } ?: return@forEachIndexed
            for (it in nhacClips(c.opt("items"))) {
                // Scene music is capped at the scene's full length and at the render end,
                // whichever comes first.
                out += Nhac(
                    strOr(it, "tep"), nhacNumber(it, "vao") ?: 0.0, nhacNumber(it, "dai"),
                    cn.start, min(cn.dai, kh.tong - cn.start),
                    nhacNumber(it, "am") ?: 1.0, nhacNumber(it, "dan") ?: 0.0, nhacNumber(it, "tat") ?: 0.0,
                )
            }
        }
        return out
    }

    private fun par(c: JSONObject, k: String, d: Pair<Double, Double>): Pair<Double, Double> {
        val a = c.optJSONArray(k) ?: return d
        // Exactly two numbers are required, otherwise the default is used.
        if (a.length() != 2) return d
        val x = (a.opt(0) as? Number)?.toDouble() ?: return d
        val y = (a.opt(1) as? Number)?.toDouble() ?: return d
        return x to y
    }

    /** Một cảnh trong kế hoạch render, kèm kênh được gán. */
    data class Canh(
        val idx: Int, val start: Double, val dai: Double, val duong: String, val laAnh: Boolean,
        val den: Boolean, val nguonTu: Double, val nguonDai: Double, val ra: Double, val toc: Double,
        val track: Int, val tieng: Boolean, val am: Double, val kieu: String, val dau: Boolean,
        var nextStart: Double? = null, var nextTruot: Boolean = false,
        val zoom: Pair<Double, Double>, val tam: Pair<Double, Double>, val tam2: Pair<Double, Double>,
    ) { val mediaEnd get() = start + ra }

    data class Info(val dai: Double, val w: Int, val h: Int, val xoay: Int = 0,
                    val coHinh: Boolean = true, val coTieng: Boolean = false) {
        /**
         * A rotation of 90 or 270 swaps the displayed width and height.
         */
        val vw get() = if (xoay % 180 != 0) h else w
        val vh get() = if (xoay % 180 != 0) w else h
    }

    data class KeHoach(val w: Int, val h: Int, val chuyen: Double, val canh: List<Canh>, val soTrack: Int) {
        /**
         * The total is the latest media end, not start+dai. It is 0 with no scenes, and trackless
         * scenes contribute their start only.
         */
        val tong get() = canh.maxOfOrNull { it.mediaEnd } ?: 0.0
    }

    /**
     * Kế hoạch từng cảnh trong render + GÁN KÊNH. [info] giải nguồn → [Info] của nguồn gốc;
     * null = không đọc được → nền đen.
     */
    fun keHoach(da: JSONObject, info: (String) -> Info?): KeHoach {
        val (w, h) = khung(da)
        val chuyen = num(da, "chuyen") ?: 0.0
        val chuyenChung = (da.opt("chuyen_kieu") as? String) ?: "mo"
        val coNhac = strOr(da, "am").isNotEmpty()
        val trackEnd = mutableListOf(-1.0, -1.0)
        var tT = 0.0
        val canh = ArrayList<Canh>()
        clips(da).forEachIndexed { i, c ->
            val dai = max(0.1, num(c, "dai") ?: 5.0)
            // The floor on toc keeps nguonDai / toc finite.
            val toc = max(0.05, num(c, "toc") ?: 1.0)
            val keo = max(0.0, num(c, "vao") ?: 0.0)
            val start = tT
            // Consecutive scenes overlap by chuyen. Example: dai 5 and chuyen 1 give starts 0, 4,
            // 8.
            tT += dai - chuyen
            var duong = strOr(c, "video")
            var laAnh = duong.isEmpty()
            if (laAnh) duong = strOr(c, "anh")
            val inf = if (duong.isNotEmpty()) info(duong) else null
            var den = false
            // An unreadable or empty source becomes a 1 s black image at frame size, so the scene
            // still gets a track.
            val inf2: Info = if (inf == null) { den = true; laAnh = true; duong = "den"; Info(1.0, w, h) } else inf
            if (inf2.coHinh) {
                // Images always start at 0. A video in-point leaves at least 0.1 s of source.
                val nguonTu = if (laAnh) 0.0 else min(keo, max(0.0, inf2.dai - 0.1))
                val dcon = inf2.dai - nguonTu
                // Video needs dai*toc seconds of source but is capped by what is left after
                // nguonTu. Example: dai 5, toc 2, 8 s source from 0 gives nguonDai 8 and ra 4, so
                // the picture ends 1 s before the scene does. Images read at most 1 s.
                val nguonDai = max(0.05, min(if (laAnh) min(1.0, inf2.dai) else dai * toc, dcon))
                val ra = if (laAnh) dai else min(dai, nguonDai / toc)
                // luân phiên kênh bắt đầu từ i % số kênh; không kênh nào trống thì thêm kênh mới
                val uu = i % trackEnd.size
                // Search starts at track i % size and wraps around. A track is free if its last
                // scene ends within 1e-3 s of this start. If none is free, a new track is
                // appended, which also changes the modulus for later scenes.
                val cho = (0 until trackEnd.size).map { (uu + it) % trackEnd.size }
                    .firstOrNull { trackEnd[it] <= start + 1e-3 }
                    ?: run { trackEnd.add(-1.0); trackEnd.size - 1 }
                trackEnd[cho] = start + ra
                canh += Canh(
                    i, start, dai, duong, laAnh, den, nguonTu, nguonDai, ra, if (laAnh) 1.0 else toc,
                    cho, !laAnh && inf2.coTieng && tiengCanh(c, coNhac), amCanh(c) ?: 1.0,
                    AgsvTrans.giai(c.opt("chuyen_kieu") as? String ?: chuyenChung), i == 0,
                    zoom = par(c, "zoom", 1.0 to 1.0), tam = par(c, "tam", 0.5 to 0.5),
                    tam2 = if (c.has("tam2")) par(c, "tam2", 0.5 to 0.5) else par(c, "tam", 0.5 to 0.5),
                )
            } else {
                // Cảnh KHÔNG hình: không gán kênh (track -1), không chiếm chỗ trên track.
                canh += Canh(
                    i, start, dai, duong, false, false, 0.0, 0.0, 0.0, toc, -1, false,
                    amCanh(c) ?: 1.0, AgsvTrans.giai(c.opt("chuyen_kieu") as? String ?: chuyenChung), i == 0,
                    zoom = par(c, "zoom", 1.0 to 1.0), tam = par(c, "tam", 0.5 to 0.5),
                    tam2 = if (c.has("tam2")) par(c, "tam2", 0.5 to 0.5) else par(c, "tam", 0.5 to 0.5),
                )
            }
        }
        // mỗi cảnh biết start của cảnh sau và cảnh sau có kiểu "truot" không
        for (k in 0 until canh.size - 1) {
            canh[k].nextStart = canh[k + 1].start
            canh[k].nextTruot = canh[k + 1].kieu == "truot"
        }
        return KeHoach(w, h, chuyen, canh, trackEnd.size)
    }

    /** Vùng cắt nguồn (sx, sy, sw, sh). */
    data class Cat(val sx: Double, val sy: Double, val sw: Double, val sh: Double)

    /** Đặt nguồn iw×ih phủ kín khung w×h (center-crop): (x, y, rộng, cao). */
    fun phuKin(iw: Int, ih: Int, w: Int, h: Int): DoubleArray {
        /**
         * The larger scale makes both sides cover the frame. Example: 1920×1080 into 720×1280
         * gives s ≈ 1.185, 2275.6×1280 at x ≈ -777.8.
         */
        val s = max(w.toDouble() / iw, h.toDouble() / ih)
        val rw = iw * s; val rh = ih * s
        return doubleArrayOf((w - rw) / 2, (h - rh) / 2, rw, rh)
    }

    /** Làm tròn khung xuống số chẵn. */
    fun khungChan(w: Int, h: Int) = (w / 2 * 2) to (h / 2 * 2)

    /** Ken Burns tại thời điểm local: zoom/tâm nội suy trong clip. */
    fun kenBurns(c: Canh, l0: Double, vw: Double, vh: Double, w: Int, h: Int): Cat {
        val l = min(max(0.0, l0), c.dai)
        val p = AgsvTrans.de(l / max(1e-3, c.dai))
        val zl = c.zoom.first + (c.zoom.second - c.zoom.first) * p
        // The crop keeps the frame's aspect, and zoom shrinks it. Example: 1080×1920 source,
        // 720×1280 frame, zoom 2 gives a 540×960 crop, sx = 270 at centre.
        val s = min(vw / w, vh / h) / max(0.01, zl)
        val sw = w * s; val sh = h * s
        val cx = c.tam.first + (c.tam2.first - c.tam.first) * p
        val cy = c.tam.second + (c.tam2.second - c.tam.second) * p
        return Cat(min(vw - sw, max(0.0, cx * vw - sw / 2)), min(vh - sh, max(0.0, cy * vh - sh / 2)), sw, sh)
    }

    /** geometry tức thời của cảnh tại render-time t (lead ease-in + truot edges). */
    fun geomLuc(c: Canh, t: Double, x: Double): AgsvGeom {
        val l = min(max(0.0, t - c.start), c.dai)
        // The first scene has no lead-in. Otherwise progress eases from 0 to 1 over the first x
        // seconds, and x <= 0 is instant.
        val pv = if (c.dau || l >= x || x <= 0) 1.0 else AgsvTrans.de(l / x)
        var pn = 1.0
        val ns = c.nextStart
        if (c.nextTruot && ns != null) {
            val lm = t - ns
            // The outgoing edge moves only after the next scene has started.
            if (lm >= 0) pn = if (lm >= x || x <= 0) 1.0 else AgsvTrans.de(lm / x)
        }
        return AgsvTrans.geom(c.kieu, pv, pn)
    }

    /** Cảnh đang hiện ở t, theo thứ tự kế hoạch. */
    fun dangHien(kh: KeHoach, t: Double): List<Canh> =
        kh.canh.filter { it.start <= t && it.start + it.dai > t }

    /**
     * Trackless scenes are never visible. Visibility ends at mediaEnd, which may precede
     * start+dai.
     */
    fun coHinhLuc(c: Canh, t: Double) = c.track >= 0 && c.start <= t && t < c.mediaEnd

    /** Alpha tuyến tính → gamma 1/2.2, kẹp trong 0..1. */
    fun alphaTuyenTinh(a: Double) = if (a <= 0) 0.0 else if (a >= 1) 1.0 else a.pow(1 / 2.2)

    /**
     * α của lớp cảnh [c] tại t khi đang xen với một cảnh có hình ở kênh khác.
     * [inputId]/[inputLonTren] = vị trí lớp so với kênh của cảnh xen; [boTronThat] = bỏ chuyển gamma.
     */
    fun alphaLop(
        kh: KeHoach, c: Canh, t: Double, aGoc: Double,
        inputId: Int, inputLonTren: Boolean, boTronThat: Boolean = false,
    ): Double {
        fun tt(a: Double) = if (boTronThat) a else alphaTuyenTinh(a)
        // Only the first overlapping visible scene on another track is considered.
        val xen = kh.canh.firstOrNull { it.track != c.track && coHinhLuc(it, t) }
            ?: return tt(aGoc)
        // The later-starting scene of the pair is the incoming one. On equal starts, xen counts as
        // incoming.
        val vao = if (c.start > xen.start) c else xen
        val ra = if (vao === c) xen else c
        val gv = geomLuc(vao, t, kh.chuyen)
        // Once the incoming geometry is fully opaque, aGoc is returned without gamma. The gamma
        // curve applies only when the outgoing scene is the black filler.
        val aVao = if (gv.a >= 1.0) return aGoc else if (ra.den) tt(gv.a) else gv.a
        val opaque = if (inputLonTren) inputId > xen.track else inputId < xen.track
        // Equality is left-associative, so this compares (vao === xen) with opaque. When they
        // match, the incoming layer is drawn at 1 and the outgoing one is scaled by (1 - aVao).
        // Otherwise incoming gets aVao and outgoing keeps aGoc.
        if (vao === xen == opaque) return if (c === vao) 1.0 else (1 - aVao) * aGoc
        return if (c === vao) aVao else aGoc
    }

    /** Chữ ký tái-tạo-render; dữ liệu đổi = chữ ký khác. */
    fun chuKy(da: JSONObject): String {
        val (w, h) = khung(da)
        val sb = StringBuilder("($w.0, $h.0)")
        da.opt("items")?.let { sb.append("|xc:").append(J.canon(JSONObject().put("items", it))) }
        fun g(c: JSONObject, k: String, d: Any): String {
            // A missing key or a null canonical form falls back to the default's text.
            val v = c.opt(k) ?: return d.toString()
            return J.canon(v) ?: d.toString()
        }
        for (c in clips(da)) {
            sb.append("|${strOr(c, "video")}~${strOr(c, "anh")}~${g(c, "vao", 0)}~${g(c, "dai", 0)}~${g(c, "toc", 1)}")
            val chu = strOr(c, "chu"); val chuPhu = strOr(c, "chu_phu")
            val chuY = g(c, "chu_y", 0.5); val chuX = g(c, "chu_x", 0.5)
            val ne = JSONObject(); c.opt("ghi")?.let { ne.put("g", it) }; c.opt("items")?.let { ne.put("i", it) }
            sb.append("~$chu~$chuPhu~$chuY~$chuX~${J.canon(ne)}~${strOr(c, "chu_style")}~${strOr(c, "chu_anim")}~${strOr(c, "chu_font")}")
            sb.append("~${strOr(c, "loc")}~${g(c, "loc_do", 1)}~${g(c, "bg_mo", 0)}~${g(c, "zoom", "")}~${g(c, "tam", "")}~${g(c, "tam2", "")}~${strOr(c, "chuyen_kieu")}~${strOr(c, "fx")}~${g(c, "fx_k", 1)}")
            sb.append("~${g(c, "am", "")}~${g(c, "tieng", "")}")
        }
        fun gDa(c: JSONObject, k: String, d: Any): String {
            val v = c.opt(k) ?: return d.toString()
            return J.canon(v) ?: d.toString()
        }
        sb.append("|${gDa(da, "chuyen", 0)}|${strOr(da, "tong")}|${strOr(da, "chuyen_kieu")}|${strOr(da, "am")}|${gDa(da, "am_vol", 1)}")
        return sb.toString()
    }
}
