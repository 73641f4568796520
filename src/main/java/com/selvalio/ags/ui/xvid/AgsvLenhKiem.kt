/*
 * Validates AGSV commands before they run. kiem takes a verb, an element target and argument
 * strings, and returns null when the command is valid or a Vietnamese error message when it is
 * not. It first strips a ten: name from *.add verbs and hands some verb families to AgsvMoTa,
 * AgsvSubLenh and AgsvKfLenh. Name-like elements are retried against the targets i1 and canh[0];
 * otherwise each whitelisted verb's element form, argument count and value ranges are checked.
 * Shared helpers parse numbers (so), split key:value pairs (tach) and check key lists for repeats,
 * and every pattern runs through the lock-guarded regex cache in re.
 */
package com.selvalio.ags.ui.xvid

/**
 * Bộ kiểm lệnh AGSV. kiem() trả null khi lệnh hợp lệ, ngược lại trả thông báo lỗi.
 * Đơn vị thời gian: giây; tọa độ/kích thước = 0–1.
 */
object AgsvLenhKiem {

    /**
     * Upper bound in seconds for absolute cross-scene times in xcKhoang and xcAtDur; 36000 seconds
     * is ten hours.
     */
    const val XC_TOI_DA = 36000.0

    /**
     * Maps accepted filter spellings, including English and hyphenated aliases, to canonical
     * names. Callers lowercase the input before lookup, so "Cinema" and "dien-anh" both resolve to
     * dien_anh.
     */
    val loc: Map<String, String> = mapOf(
        "goc" to "goc", "co" to "co", "den_trang" to "den_trang",
        "phai" to "phai", "am" to "am", "lanh" to "lanh",
        "dien_anh" to "dien_anh", "cinema" to "dien_anh", "dien-anh" to "dien_anh",
        "den-trang" to "den_trang", "vintage" to "co", "warm" to "am",
        "cold" to "lanh", "bw" to "den_trang", "none" to "goc"
    )

    /**
     * Compiled patterns keyed by pattern text. HashMap is not thread-safe, so it is read and
     * filled only inside synchronized(cache).
     */
    private val cache = HashMap<String, Regex>()
    /**
     * The lock covers only lookup and first compilation, and matching runs after it is released.
     * Regex.matches requires the entire input to match, not just a substring.
     */
    fun re(p: String, s: String): Boolean = synchronized(cache) { cache.getOrPut(p) { Regex(p) } }.matches(s)

    /**
     * Accepts 1–80 letters, digits, dots, underscores, spaces or hyphens, then one of the listed
     * extensions in lowercase. "clip.v2.mp4" passes, but "a.MP4" fails.
     */
    fun laTep(s: String) = re("^[A-Za-z0-9._ -]{1,80}\\.(mp4|mov|m4v|jpg|jpeg|png|heic|webp)$", s)
    /**
     * Allows one to three digits inside the brackets, so canh[0] through canh[999], including
     * forms with leading zeros such as canh[007].
     */
    fun laCanh(s: String) = re("^canh\\[[0-9]{1,3}\\]$", s)
    /** Id item: iN cũ hoặc id mới i<2 hex><6–9 ký tự chữ/số>. */
    fun laItem(s: String) = re("^i([0-9]{1,4}|[0-9a-f]{2}[0-9A-Za-z]{6,9})$", s)
    /**
     * Accepts only the new id form. "i3fAbc1234" passes (hex "3f", then seven characters), while
     * "i12" passes laItem but not this check.
     */
    fun laIdMoi(s: String) = re("^i[0-9a-f]{2}[0-9A-Za-z]{6,9}$", s)

    /**
     * The text must be an optional minus, 1–5 integer digits and up to three decimals before it is
     * converted, so exponents, "+", ".5", "1." and values above 99999 are rejected. The range is
     * inclusive: "0.125" in 0–1 gives 0.125, but "0.1250" returns null because of its fourth
     * decimal.
     */
    fun so(s: String, lo: Double, hi: Double): Double? =
        if (re("^-?[0-9]{1,5}(\\.[0-9]{1,3})?$", s)) s.toDoubleOrNull()?.takeIf { it in lo..hi } else null

    /**
     * Index 0–499 written without a decimal point. "7" gives 7, but "7.0" is rejected by the
     * contains check even though its value is whole.
     */
    fun chiSoPD(s: String): Int? = so(s, 0.0, 499.0)?.takeIf { it == kotlin.math.round(it) && !s.contains(".") }?.toInt()
    /**
     * Whole number 0–999 judged by value only, so "3.0" gives 3, unlike chiSoPD.
     */
    fun nguyen(s: String): Int? = so(s, 0.0, 999.0)?.takeIf { it == kotlin.math.round(it) }?.toInt()

    /**
     * Values accepted for the neo key in kiemMotKhoa and kiemKhoaMedia.
     */
    val neo = setOf("tl","tr","bl","br","c","t","b","l","r")
    /**
     * canhChu serves the text key canh and text.align. donVi serves the don_vi key.
     */
    val canhChu = setOf("left","center","right"); val donVi = setOf("chu","tu","dong")

    fun sachChu(s: String, tran: Int, nhieuDong: Boolean): Boolean = AgsvKf.sachChu(s, tran, nhieuDong)
    fun sachChuDong(s: String): Boolean = AgsvKf.sachChuDong(s)

    /** Tách `khoá:giá trị` tại dấu `:` đầu tiên; null nếu không có `:`. */
    fun tach(a: String): Pair<String, String>? {
        // Splits at the first colon, so the value may itself contain colons: "a:b:c" gives ("a",
        // "b:c"), and ":x" gives an empty key.
        val i = a.indexOf(':')
        return if (i < 0) null else a.substring(0, i) to a.substring(i + 1)
    }

    /**
     * co is true only when both at: and dur: are present. rest keeps the remaining arguments in
     * their original order, and err is set when only one of the pair appears.
     */
    data class AtDur(val at: String, val dur: String, val co: Boolean, val rest: List<String>, val err: String?)

    /** text add: tách at:/dur: ra khỏi khoá khác (phải đi cặp). */
    fun tachAtDur(a: List<String>): AtDur {
        /**
         * A repeated at: or dur: keeps its last value, because each match overwrites the earlier
         * one.
         */
        var at = ""; var dur = ""; var cA = false; var cD = false
        val rest = ArrayList<String>()
        for (x in a) {
            when { x.startsWith("at:") -> { at = x.drop(3); cA = true }
                   x.startsWith("dur:") -> { dur = x.drop(4); cD = true }
                   else -> rest.add(x) }
        }
        /**
         * Exactly one of the pair present is an error and returns empty fields. When neither is
         * present, co is false and every argument stays in rest.
         */
        if (cA != cD) return AtDur("", "", false, emptyList(), "text add: at: và dur: phải đi cùng nhau")
        return AtDur(at, dur, cA, rest, null)
    }

    /**
     * Holds a time span in seconds. err is null when valid, and both times are zeroed when it is
     * not.
     */
    data class Khoang(val t0: Double, val t1: Double, val err: String?)

    /**
     * Both ends are absolute seconds in 0–36000 and must strictly increase. "5" and "5" fails the
     * t1 > t0 rule, while "5" and "7.5" gives (5.0, 7.5).
     */
    fun xcKhoang(a: String, b: String): Khoang {
        val t0 = so(a, 0.0, XC_TOI_DA); val t1 = so(b, 0.0, XC_TOI_DA)
        if (t0 == null || t1 == null) return Khoang(0.0, 0.0, "t0/t1 phải là số giây 0–36000")
        if (t1 <= t0) return Khoang(0.0, 0.0, "t1 phải lớn hơn t0")
        return Khoang(t0, t1, null)
    }

    /** Khoang từ at: và dur: (t1 = at + dur). */
    fun xcAtDur(at: String, dur: String): Khoang {
        // The start is bounded like xcKhoang, but the end is derived. For at:12 and dur:3.5, the
        // span is (12.0, 15.5).
        val t0 = so(at, 0.0, XC_TOI_DA)
        // The 0.1-second minimum on dur keeps t1 strictly greater than t0 without a separate
        // comparison.
        val d = so(dur, 0.1, XC_TOI_DA)
        if (t0 == null || d == null) return Khoang(0.0, 0.0, "at: 0–36000 giây, dur: 0,1–36000 giây")
        return Khoang(t0, t0 + d, null)
    }

    /**
     * Prefixes used by nhomAp to place a verb in the "item" group.
     */
    val tienToItem = listOf("text.", "sub.", "item.", "image.", "video.", "sticker.", "media.")
    /**
     * Verbs that nhomAp assigns to the "cu" group when no item prefix matches.
     */
    val verbCu = setOf(
        "filter.apply","filter.set","transition.set","transition.all","fx.set",
        "music.volume","frame.set","bg.blur","zoom.set","trim","speed","timeline.add",
        "timeline.move","timeline.delete","timeline.duplicate","undo.last-batch",
        "music.gain","title.set","subtitle.set","subtitle.text","subtitle.time","fx.level","frame.size","filter.all",
        "transition.len")

    /** Một KHOÁ element (text add/set, chữ xuyên cảnh). Trả null = hợp lệ. */
    fun kiemMotKhoa(k: String, v: String): String? = when (k) {
        "t" -> if (sachChuDong(v)) null else "t rỗng/quá 3 dòng/dòng quá 120 hoặc rỗng/có < > & #"
        "x","y" -> if (so(v,0.0,1.0)!==null) null else "$k ngoài 0–1"
        "mau" -> if (re("^#[0-9A-Fa-f]{6}$", v)) null else "mau phải #RRGGBB"
        "canh" -> if (v in canhChu) null else "canh ∈ left|center|right"
        "co" -> if (so(v,0.02,0.2)!==null) null else "co ngoài 0,02–0,2"
        "tre" -> if (so(v,0.0,2.0)!==null) null else "tre ngoài 0–2 giây"
        "anim","style","font" -> if (idCat(v)) null else "$k không hợp lệ"
        "dam","nghieng" -> if (v=="on"||v=="off") null else "$k chỉ on|off"
        "neo" -> if (v in neo) null else "neo sai"
        "don_vi" -> if (v in donVi) null else "don_vi ∈ chu|tu|dong"
        else -> "text không có khoá $k"
    }

    /** Danh sách khoá kiểu `t:…` (text add/set). [add] = text add (cần t). */
    fun kiemKV(kv: List<String>, add: Boolean): String? {
        // Keys seen so far, so a repeat anywhere in the list is rejected, including a repeated id.
        val thay = HashSet<String>()
        for (a in kv) {
            // The first argument without a colon ends validation immediately.
            val p = tach(a) ?: return "tham số phải dạng khoá:giá trị"
            val k = p.first; val v = p.second
            // The repeat is checked before the value, so a duplicate key is reported even when
            // both of its values are valid.
            if (k in thay) return "khoá $k bị lặp"; thay.add(k)
            // id is taken only in add mode. In text set it falls through to kiemMotKhoa, which
            // rejects it as an unknown key.
            if (k == "id" && add) {
                if (!laIdMoi(v)) return "id: phải dạng i<2 hex><6–9 ký tự chữ/số>"
                continue
            }
            // Returns the first failing key's message and stops checking.
            kiemMotKhoa(k, v)?.let { return it }
        }
        // Add mode always needs t, so an empty add list fails here. Set mode instead needs at
        // least one key.
        if (add && "t" !in thay) return "text add bắt buộc có t"
        if (!add && kv.isEmpty()) return "text set cần ít nhất một khoá"
        return null
    }

    /** Danh sách khoá kiểu `don_vi:tu` (text.anim / item.move): chỉ cho khoá có trong [ok],
     *  không lặp; giá trị kiểm bằng kiemMotKhoa. */
    fun kiemKhoaHan(kv: List<String>, ok: Set<String>): String? {
        // Unknown, repeated and malformed entries share one message that shows the first 20
        // characters of the offending argument.
        val thay = HashSet<String>()
        for (a in kv) {
            val p = tach(a); if (p == null || p.first !in ok || p.first in thay) return "khoá lạ/lặp: ${a.take(20)}"
            val k = p.first; thay.add(k)
            // ok only limits which key names are allowed. Values still go through kiemMotKhoa,
            // which knows the keys passed by item.move (x, y, neo) and text.anim (don_vi, tre).
            kiemMotKhoa(k, p.second)?.let { return it }
        }
        return null
    }

    /**
     * Overload that unpacks an AgsvLenh into verb, element and arguments.
     */
    fun kiem(l: AgsvLenh): String? = kiem(l.verb, l.element, l.args)
    fun kiem(verb: String, el: String, argsVao: List<String>): String? {
        // Replaced below by the arguments without ten:, so later argument-count checks never see
        // the name.
        var a = argsVao
        // Tên `ten:` áp cho mọi verb *.add.
        tachTen(verb, a).let { if (it.co) { tenHopLe(it.ten)?.let { e -> return e }; a = it.con } }
        // item.name needs exactly one argument, the new name, which tenHopLe checks. The element
        // may be a name, an item id or canh[n].
        if (verb == "item.name") return if (el.isEmpty() || a.size != 1) "item name <tên mới> -element:<tên|iN|canh[n]>"
            else if (laTenEl(el) || laItem(el) || laCanh(el)) tenHopLe(a[0]) else "item name: element phải là tên, iN hoặc canh[n]"
        // Description verbs are delegated before name resolution and before the path-character
        // check.
        if (verb == "nguon.mota.set" || verb == "nguon.mota.del") return AgsvMoTa.kiem(verb, el, a)
        // Element là tên: hợp lệ nếu lệnh hợp lệ với i1 hoặc với canh[0].
        if (laTenEl(el)) {
            // A name element is valid if the command passes with item target i1 or with scene
            // target canh[0]; if both fail, i1's message is returned. The recursion ends because
            // laTenEl rejects both i1 and canh[0].
            val e1 = kiem(verb, "i1", a)
            if (e1 != null && kiem(verb, "canh[0]", a) != null) return e1   // cả hai lỗi → báo lỗi thật (i1)
            return null
        }
        // Rejects path-like characters in any element that is not a name, including file names for
        // trim, speed and filter.apply.
        if (el.contains("..") || el.contains("/") || el.contains("\\")) return "element không hợp lệ"
        // Each branch yields null or a message, and any verb not listed falls to the whitelist
        // error.
        return when (verb) {
            "timeline.source" -> if (el.isNotEmpty() || a.size != 2
                || nguyen(a[0])===null || !sha(a[1])) "timeline source <n> <sha256> sai" else null
            "timeline.add" -> if (el.isNotEmpty() || a.size !in 1..2
                || !(sha(a[0]) || re("^ph:[A-Za-z0-9/_-]{1,100}$", a[0])))
                "timeline add sai"
                else if (a.size == 2 && a[1].split(":", limit = 2).let {
                    // split with limit 2 turns "after:3" into ["after", "3"], while a bare "after"
                    // gives one part and fails.
                    it.size != 2 || it[0] != "after" || nguyen(it[1]) === null }) "after:n sai" else null
            "timeline.duplicate", "timeline.delete" -> if (el.isNotEmpty() || a.size != 1 || nguyen(a[0])===null)
                "$verb sai" else null
            "timeline.move" -> if (el.isNotEmpty() || a.size != 2 || nguyen(a[0])===null || nguyen(a[1])===null)
                "timeline move sai" else null
            "item.on", "item.off" -> if (!laItem(el) || a.isNotEmpty()) "$verb sai" else null
            "trim" -> if (!laCanh(el) && !laTep(el) || a.size !in 1..2) "trim sai" else {
                // Each argument must be vao: in 0–3600 or dai: in 0.1–600, and the element may be
                // canh[n] or a file name.
                for (x in a) { val p = x.split(":", limit = 2); if (p.size != 2) return "trim sai"
                    when (p[0]) {
                        "vao" -> if (so(p[1],0.0,3600.0)===null) return "vao ngoài khoảng"
                        "dai" -> if (so(p[1],0.1,600.0)===null) return "dai ngoài khoảng"
                        else -> return "trim không có khoá ${p[0]}" } }
                // Reached only after every argument has passed its key check.
                null }
            "speed" -> if ((!laCanh(el) && !laTep(el)) || a.size != 1
                || so(a[0],0.25,4.0)===null) "speed sai" else null
            "video.trim" -> if (!laItem(el) || a.size !in 1..2) "video trim sai" else kiemKhoaMedia(a, setOf("vao","dai"))
            "video.speed" -> if (!laItem(el) || a.size != 1 || so(a[0],0.25,4.0)===null) "video speed sai" else null
            "video.volume" -> if (!laItem(el) || a.size != 1 || so(a[0],0.0,1.0)===null) "video volume sai" else null
            "video.loop" -> if (!laItem(el) || a.size != 1 || (a[0]!="on"&&a[0]!="off")) "video loop sai" else null
            "music.set" -> if ((el.isNotEmpty() && !laCanh(el)) || a.size != 1 || !sha(a[0])) "music set sai" else null
            "music.volume" -> if ((el.isNotEmpty() && !laCanh(el)) || a.size != 1 || so(a[0],0.0,1.0)===null) "music volume sai" else null
            "music.fade" -> if ((el.isNotEmpty() && !laCanh(el)) || a.size !in 1..2) "music fade sai" else kiemKhoaMedia(a, setOf("in","out"))
            "music.trim" -> if ((el.isNotEmpty() && !laCanh(el)) || a.size !in 1..2) "music trim sai" else kiemKhoaMedia(a, setOf("vao","dai"))
            "music.gain" -> if (el.isNotEmpty() || a.size != 1 || so(a[0],0.0,1.5)===null) "music gain <0–1,5> (không element; âm lượng nhạc nền dự án, tăng tới 150% chỉ trên iPhone/MP4)" else null
            "frame.set" -> if (el.isNotEmpty() || a.size != 1 || a[0] !in listOf("9:16","16:9","1:1"))
                "frame set sai" else null
            "frame.size" -> if (el.isNotEmpty() || a.size != 2 || kiemSc(a[0])===null || kiemSc(a[1])===null)
                "frame size <w> <h>: số nguyên chẵn 240–4096" else null
            "bg.blur" -> if (!laCanh(el) || a.size != 1 || so(a[0],0.0,30.0)===null) "bg blur sai" else null
            "media.blur" -> if (!laItem(el) || a.size != 1 || so(a[0],0.0,30.0)===null) "media blur sai" else null
            "media.size" -> if (!laItem(el) || a.size != 1 || so(a[0],0.02,1.0)===null) "media size sai" else null
            "image.add" -> if (!laCanh(el) || a.isEmpty()) "$verb cần canh[n] và nguồn" else
                if (sha(a[0])) kiemKhoaMedia(a.drop(1), setOf("neo","x","y","rong","id")) else "image add cần sha256"
            "video.add" -> if (!laCanh(el) || a.isEmpty()) "$verb cần canh[n] và nguồn" else if (sha(a[0])) kiemKhoaMedia(a.drop(1), setOf("neo","x","y","rong","am","lap","id")) else "video add cần sha256"
            "sticker.add" -> if (!laCanh(el) || a.isEmpty()) "$verb cần canh[n] và nguồn" else if (idCat(a[0])) kiemKhoaMedia(a.drop(1), setOf("neo","x","y","to","id")) else "sticker add cần id"
            "filter.set" -> if (!laCanh(el) || a.size !in 1..2 || loc[a[0].lowercase()]===null) "filter set sai"
                else { if (a.size==2) { val p=tach(a[1]); if (p==null||p.first!="do"||so(p.second,0.0,1.0)===null) return "do:<0–1>" }; null }
            "text.anim" -> if (!laItem(el) || a.size !in 1..3 || !idCat(a[0])) "text anim sai" else kiemKhoaHan(a.drop(1), setOf("don_vi","tre"))
            "filter.all" -> if (el.isNotEmpty() || a.size != 1 || (a[0].lowercase() != "none" && loc[a[0].lowercase()] === null)) "filter all <lọc|none>" else null
            "filter.apply" -> if ((!laTep(el) && !laCanh(el)) || a.size != 1 || loc[a[0].lowercase()]===null)
                "filter apply sai" else null
            "transition.all" -> if (el.isNotEmpty() || a.size != 1 || !idCat(a[0])) "transition all sai" else null
            "transition.len" -> if (el.isNotEmpty() || a.size != 1 || so(a[0],0.0,3.0)===null) "transition len <0–3>" else null
            "transition.set", "fx.set" -> if (!laCanh(el) || a.size != 1 || !idCat(a[0])) "$verb sai" else null
            "fx.level" -> if (!laCanh(el) || a.size != 1 || so(a[0],0.0,1.0)===null) "fx level <0–1> -element:canh[n]" else null
            "title.set" -> if (!laCanh(el) || a.size != 2) "title set <khoá> <giá trị> -element:canh[n]" else when (a[0]) {
                "chu", "chu_phu" -> if (a[1].isNotEmpty() && !sachChuDong(a[1])) "title set ${a[0]}: ≤3 dòng ×120 ký tự, không < > & #; rỗng = xoá" else null
                "chu_y" -> if (so(a[1],0.0,1.0)===null) "title set chu_y: 0–1" else null
                "chu_style","chu_anim","chu_font" -> if (a[1].isNotEmpty() && !idCat(a[1])) "title set ${a[0]}: id không hợp lệ (rỗng = bỏ)" else null
                else -> "title set: khoá ∈ chu chu_phu chu_font chu_anim chu_style chu_y"
            }
            "subtitle.set" -> if (!laCanh(el) || a.size != 1 || (a[0].isNotEmpty() && !sachChuDong(a[0]))) "subtitle set <chữ: ≤3 dòng, mỗi dòng ≤120 ký tự, không < > & #; rỗng = xoá> -element:canh[n]" else null
            "subtitle.text" -> if (!laCanh(el) || a.size != 2 || chiSoPD(a[0])===null || (a[1].isNotEmpty() && !sachChu(a[1],120,false))) "subtitle text <k> <chữ ≤120; rỗng = xoá dòng> -element:canh[n]" else null
            "subtitle.time" -> { val d=if(a.size==3)so(a[1],0.0,3600.0)else null; val c=if(a.size==3)so(a[2],0.0,3600.0)else null
                // d and c are parsed only when there are exactly three arguments, and then 0 ≤ d <
                // c ≤ 3600 must hold. "2 1.5 4" passes, but "2 4 4" fails.
                if (!laCanh(el) || a.size != 3 || chiSoPD(a[0])===null || d===null || c===null || d>=c) "subtitle time <k 0–499> <đầu> <cuối> (0 ≤ đầu < cuối ≤ 3600) -element:canh[n]" else null }
            "zoom.set" -> if (!laCanh(el) || a.size !in 1..4) "zoom sai" else {
                // firstNotNullOfOrNull returns the first error message produced by the lambda, or
                // null when every key passes, and that becomes the branch result.
                val thay = HashSet<String>(); a.firstNotNullOfOrNull { x -> val p=tach(x)
                    // thay is updated inside the lambda, so a repeated key such as two a: entries
                    // is reported.
                    if (p==null||p.first in thay) "zoom: khoá lặp/sai dạng" else { thay.add(p.first)
                        // a and b need values in 1–3. tam and tam2 need "x,y" with each part in
                        // 0–1, such as "0.5,0.25", and tam2 also accepts off.
                        when (p.first) { "a","b" -> if (so(p.second,1.0,3.0)===null) "${p.first} ngoài 1–3" else null
                            "tam","tam2" -> if ((p.first=="tam2"&&p.second=="off")||(p.second.split(",").let{it.size==2&&it.all{v->so(v,0.0,1.0)!==null}})) null else "${p.first} dạng x,y 0–1 (tam2 còn nhận off)"
                            else -> "zoom không có khoá ${p.first}" } } } }
            "sub.add","sub.set","sub.line.add","sub.line.del","sub.line.set","sub.line.set-all","sub.ls" -> AgsvSubLenh.kiem(verb, el, a)
            "item.opacity" -> if (!laItem(el) || a.size != 1 || so(a[0],0.0,1.0)===null) "item opacity sai" else null
            "item.span" -> if (!laItem(el) || a.size != 2) "item span <t0> <t1> -element:i<N>|<tên> (giây TUYỆT ĐỐI trên timeline tổng, chuyển item thành xuyên cảnh)" else xcKhoang(a[0],a[1]).err
            "text.add" -> { val ad = tachAtDur(a); ad.err?.let { return it }
                // With at:/dur:, the text spans scenes and must have no element. The time span is
                // checked first, then the remaining keys in add mode, so t is still required.
                // Without at:/dur:, a canh[n] element is needed and all arguments go to kiemKV.
                if (ad.co) { if (el.isNotEmpty()) "text add at:/dur: tạo chữ xuyên cảnh — không dùng -element"
                             else xcAtDur(ad.at, ad.dur).err ?: kiemKV(ad.rest, true) }
                else if (!laCanh(el)) "text add cần canh[n]" else kiemKV(a, true) }
            "text.set" -> if (!laItem(el)) "text set cần i<N>" else kiemKV(a, false)
            "item.kf.add","item.kf.del","item.kf.set","item.kf.ls" -> AgsvKfLenh.kiem(verb, el, a)
            "item.motion" -> AgsvKfLenh.kiemMotion(el, a)
            "item.remove" -> if ((laItem(el) && a.isEmpty()) || (laCanh(el) && a == listOf("all","chu"))) null else "item remove sai"
            "item.duplicate" -> if (!laItem(el) || a.size > 2) "item duplicate sai" else {
                // Up to two arguments, canh: with 0–999 and id: with a new-form id, each allowed
                // at most once.
                val thay = HashSet<String>()
                for (x in a) { val p = tach(x)
                    if (p == null || p.first in thay) return "item duplicate: khoá lặp/sai dạng"
                    thay.add(p.first)
                    when (p.first) {
                        "canh" -> if (nguyen(p.second)===null) return "canh:<m> sai"
                        "id" -> if (!laIdMoi(p.second)) return "id: sai dạng"
                        else -> return "item duplicate chỉ nhận canh: và id:" } }
                // Reached when every argument is a valid canh: or id: entry.
                null }
            "item.scale" -> if (!laItem(el) || a.size != 1 || so(a[0],0.05,5.0)===null) "item scale sai" else null
            "item.move" -> if (!laItem(el) || a.size !in 1..3) "item move sai" else kiemKhoaHan(a, setOf("x","y","neo"))
            "item.show" -> { val tu=if(a.size==2)so(a[0],0.0,3600.0)else null; val den=if(a.size==2)so(a[1],0.0,3600.0)else null
                // Needs exactly two numbers in 0–3600, and equal bounds are allowed: "3 3" passes,
                // "4 3" fails.
                if (!laItem(el) || tu===null||den===null||den<tu) "item show sai (0 ≤ từ ≤ đến)" else null }
            "item.rotate" -> if (!laItem(el) || a.size != 1 || so(a[0],-360.0,360.0)===null) "item rotate sai" else null
            "item.layer" -> if (!laItem(el) || a.size != 1 || a[0] !in listOf("front","back","up","down")) "item layer sai" else null
            "text.color" -> if (!laItem(el) || a.size != 1 || !re("^#[0-9A-Fa-f]{6}$", a[0])) "text color sai" else null
            "text.size" -> if (!laItem(el) || a.size != 1 || so(a[0],0.02,0.2)===null) "text size sai" else null
            "text.align" -> if (!laItem(el) || a.size != 1 || a[0] !in canhChu) "text align sai" else null
            "text.bold", "text.italic" -> motItem(el, a, { it == "on" || it == "off" }, "$verb sai")
            "text.font", "text.style" -> motItem(el, a, this::idCat, "$verb sai")
            "text.span" -> if (!laItem(el) || a.isEmpty()) "text span sai"
                else if (a == listOf("clear")) null
                else { val kd = a[0].split("-"); val r = kd.size==2 && re("^(0|[1-9][0-9]{0,2})$",kd[0]) &&
                        re("^(0|[1-9][0-9]{0,2})$",kd[1]); if (!r) "span từ-đến sai" else if (kd[0].toInt()>=kd[1].toInt()) "span từ-đến sai" else {
                        // Checking the attributes starts only after the "from-to" range has
                        // passed: indices 0–999 without leading zeros, with from < to. "0-12"
                        // passes, while "05-9" and "4-4" fail.
                        val thay = HashSet<String>()
                        // Every mau:#RRGGBB entry counts under the single key mau, so two colours
                        // are a repeat, while dam and nghieng are their own keys.
                        for (t in a.drop(1)) { val k = if (t.startsWith("mau:")) "mau" else t
                            if (k in thay || !(t=="dam"||t=="nghieng"||(k=="mau"&&re("^#[0-9A-Fa-f]{6}$",t.drop(4))))) return "span chỉ dam | nghieng | mau:#RRGGBB"
                            thay.add(k) }
                        // At least one attribute must follow the range; a bare "clear" is handled
                        // before this point.
                        if (thay.isEmpty()) "span cần thuộc tính" else null } }
            "media.round" -> if (!laItem(el) || a.size != 1 || so(a[0],0.0,0.5)===null) "media round sai" else null
            "media.border" -> if (!laItem(el) || a.size != 2 || !re("^#[0-9A-Fa-f]{6}$",a[0]) || so(a[1],0.0,0.05)===null) "media border sai" else null
            "media.crop" -> if (!laItem(el) || a.size !in 1..4) "media crop sai" else kiemKhoaMedia(a, setOf("l","t","r","b"))
            "undo.last-batch" -> if (el.isNotEmpty() || a.isNotEmpty()) "undo sai" else null
            else -> "verb «$verb» không nằm trong danh sách trắng"
        }
    }

    /**
     * Ids for anim, style, font, sticker, transition and fx values: 1–60 letters, digits,
     * underscores or hyphens.
     */
    fun idCat(s: String) = re("^[A-Za-z0-9_-]{1,60}$", s)
    /**
     * Exactly 64 lowercase hex digits, the hex form of a SHA-256 digest; uppercase hex is
     * rejected.
     */
    fun sha(s: String) = re("^[0-9a-f]{64}$", s)

    /** Kích thước khung: số nguyên chẵn 240–4096, không có phần thập phân. */
    private fun kiemSc(x: String): Int? = so(x,240.0,4096.0)?.takeIf { it == kotlin.math.round(it) && it.toInt() % 2 == 0 && !x.contains(".") }?.toInt()
    /**
     * Shared check for verbs that take an item element and exactly one argument accepted by ok.
     */
    fun motItem(el: String, a: List<String>, ok: (String)->Boolean, loi: String): String? =
        if (!laItem(el) || a.size != 1 || !ok(a[0])) loi else null
    /** Khoá kiểu `x:0.4` cho add/chỉnh media: chỉ khoá có trong [okKhoa], không lặp;
     *  mỗi khoá có khoảng giá trị riêng. */
    fun kiemKhoaMedia(kv: List<String>, okKhoa: Set<String>): String? {
        // Keys seen so far, so a second x: or id: is rejected.
        val thay = HashSet<String>()
        for (a in kv) {
            val p = tach(a)
            // One message covers a missing colon, a key outside okKhoa and a repeat.
            if (p == null || p.first !in okKhoa || p.first in thay) return "khoá lạ/lặp/sai dạng: ${a.take(20)}"
            val k = p.first; val v = p.second; thay.add(k)
            // loi is true when the value is invalid. A key allowed by okKhoa but absent from this
            // table is treated as invalid.
            val loi = when (k) {
                "neo" -> v !in neo; "id" -> !laIdMoi(v)
                "x","y","am" -> so(v,0.0,1.0)===null
                "rong" -> so(v,0.02,1.0)===null; "to" -> so(v,0.05,5.0)===null
                "lap" -> v!="on"&&v!="off"; "l","t","r","b" -> so(v,0.0,0.9)===null
                "vao" -> so(v,0.0,3600.0)===null; "dai" -> so(v,0.1,3600.0)===null
                "in","out" -> so(v,0.0,10.0)===null
                else -> true }
            // The message names only the key, not the bad value.
            if (loi) return "$k ngoài khoảng/sai"
        }
        return null
    }
    fun tenGiong(s: String) = re("^([iI][0-9A-Za-z]*[0-9][0-9A-Za-z]*|[gG][0-9]+)$", s)
    /** Tên mẫu: tên + [*]. */
    fun laTenMau(s: String) = re("^([A-Za-z_][A-Za-z0-9_]*)\\[\\*\\]$", s)

    fun tenHopLe(s: String): String? {
        // Measured in UTF-8 bytes. The pattern below allows only ASCII, so for any name that
        // passes, bytes equal characters.
        val luu = s.toByteArray(Charsets.UTF_8).size
        // Bắt đầu bằng chữ hoặc _, có thể kèm [số]; ≤60 byte UTF-8.
        if (luu>60 || !re("^([A-Za-z_][A-Za-z0-9_]*)(\\[[0-9]+\\])?$",s))
            return "tên phải dạng chữ/số/_ (bắt đầu bằng chữ hoặc _), có thể kèm [số], ≤60 ký tự"
        // Rejects id-like names, text/canh/phu with an index, and any name whose part before "["
        // is text, phu or canh. "canh" and "text[1234]" fail, while "canh2" passes.
        if (tenGiong(s)||laItem(s)||re("^(text|canh|phu)\\[[0-9]{1,3}\\]$",s)
            || s.split("[").first() in listOf("text","phu","canh"))
            return "tên không được trông như id (i7, i10000, g1…) hay text[n]/phu[n]/canh[n]"
        return null
    }
    /**
     * A name element is non-empty, is not an item id, indexed text/canh/phu or a file name, and
     * either fits the name pattern without looking like an id or is a template such as
     * "tieu_de[*]".
     */
    fun laTenEl(el: String): Boolean = el.isNotEmpty() && !laItem(el)
        && !re("^(text|canh|phu)\\[[0-9]{1,3}\\]$",el) && !laTep(el)
        && (re("^([A-Za-z_][A-Za-z0-9_]*)(\\[[0-9]+\\])?$",el) && !tenGiong(el) || laTenMau(el))

    /**
     * co is true when a ten: argument was found, and con holds the other arguments in order.
     */
    data class TachTen(val ten: String, val co: Boolean, val con: List<String>)
    /** Tách `ten:<tên>` khỏi tham số của mọi verb *.add. */
    fun tachTen(verb: String, a: List<String>): TachTen {
        // Only verbs ending in .add carry a name, so other verbs keep their arguments unchanged.
        if (!verb.endsWith(".add")) return TachTen("", false, a)
        var ten = ""; var co = false; val con = ArrayList<String>()
        // The last ten: wins when several are given.
        for (x in a) if (x.startsWith("ten:")) { ten = x.drop(4); co = true } else con.add(x)
        return TachTen(ten, co, con)
    }

    /** Nhóm của verb: "item", "nhac", "cu" hoặc null. */
    fun nhomAp(verb: String): String? = when {
        // Prefixes are tested first, so "sub.add" and "text.add" give "item". The three music
        // verbs give "nhac", and "music.volume" or "timeline.add" then fall to "cu".
        tienToItem.any { verb.startsWith(it) } -> "item"
        verb in setOf("music.set","music.fade","music.trim") -> "nhac"
        verb in verbCu -> "cu"
        else -> null
    }
}
