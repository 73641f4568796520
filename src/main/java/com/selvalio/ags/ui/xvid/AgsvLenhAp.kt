/*
 * Applies parsed edit commands to a video project held as a mutable JSONObject (duAn), changing it
 * in place. apBatch passes each command to apLenhTen. apLenhTen resolves names and [*] patterns to
 * item ids or scene indices, then sends each resolved command to apMotLenh. apMotLenh handles
 * scene, frame, timeline and music verbs itself and routes the item group to apItem and its
 * helpers for text, media, subtitles, keyframes and spans. Appliers return null on success or a
 * user message, and record created ids or listings in kq under the command id, which apLenhTen
 * reads afterwards to name new items.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * Items live either in the project-level "items" array or in a scene's "items". themCanh and the
 * timeline verbs rewrite the scene list under "clip". Catalog, source and text-measure lookups all
 * go through env.
 */
class AgsvLenhAp(
    var duAn: JSONObject,
    val env: AgsvApEnv,
) {
    /**
     * Result per command id: the id of the item created by *.add, sub.add, item.duplicate or
     * music.set, or text such as a keyframe or subtitle listing or a marker count. apLenhTen reads
     * kq[l0.id] after applying the command, so any creator must write its entry before returning.
     */
    val kq = LinkedHashMap<String, String>()

    /**
     * Stops at the first failing command and returns (its index in ls, its verb, the message);
     * null means every command applied. Nothing is rolled back, so commands before the failure
     * stay applied to duAn. Example: with three commands where the second fails, the result is (1,
     * verb, message) and the third is never tried.
     */
    fun apBatch(ls: List<AgsvLenh>): Triple<Int, String, String>? {
        ls.forEachIndexed { idx, l ->
            apLenhTen(l)?.let { return Triple(idx, l.verb, it) }
            // After each successful command outside the "item" group, the project is passed to
            // AgsvItem.dongBo; item-group commands skip it here, and text.add calls it itself.
            if (AgsvLenhKiem.nhomAp(l.verb) != "item") AgsvItem.dongBo(duAn)
        }
        return null
    }

    val clips: List<JSONObject>
        get() = AgsvItem.dsClip(duAn)

    /**
     * Project frame as (width, height) from the "khung" number array: the first element is the
     * width, the last is the height, and 720 and 1280 are used when the array is absent. Example:
     * khung [1080, 1920] gives (1080, 1920); a one-element array gives the same value for both
     * sides.
     */
    val khungDA: Pair<Int, Int>
        get() { val a = J.soMang(duAn.opt("khung")); return (a?.firstOrNull()?.toInt() ?: 720) to (a?.lastOrNull()?.toInt() ?: 1280) }

    // ===== ten dinh vi =====

    /** map id item -> ten (ten da dat hoac ten mac dinh) */
    fun tenDay(): Map<String, String> = tenDay(duAn)

    /**
     * True when ten is used by another item (boQua is the id to ignore, the item being renamed) or
     * by any scene. tenDay includes generated default names, so a name like chu_2 counts as taken
     * even if no item stored it.
     */
    private fun tenDaCo(ten: String, boQua: String): Boolean {
        for ((id, t) in tenDay()) if (t == ten && id != boQua) return true
        // ten canh cung khong trung ten item (1 ten = 1 phan tu)
        for (c in AgsvItem.dsClip(duAn)) if (AgsvItem.s(c, "ten") == ten) return true
        return false
    }

    /**
     * Turns an element into targets: (ids or "canh[i]", null) on success, (empty list, message) on
     * failure. Elements that are not names pass through unchanged. Lookup order is exact item
     * name, then the [*] pattern, then scene name, so when an item and a scene share a name the
     * item wins.
     */
    private fun giaiEl(el: String): Pair<List<String>, String?> {
        if (!AgsvLenhKiem.laTenEl(el)) return listOf(el) to null
        val ten = tenDay()
        // uu tien ten item, roi mau ten[*], roi ten canh
        AgsvItem.tatCa(duAn).firstOrNull { ten[AgsvItem.s(it, "id")] == el }?.let { return listOf(AgsvItem.s(it, "id")) to null }
        // Pattern case: "tieu_de[*]" gives goc "tieu_de", because dropLast(3) strips "[*]". Items
        // whose names are exactly goc[number] are collected and sorted by that number. Example:
        // names tieu_de[2] and tieu_de[0] give [id of [0], id of [2]]. A name like tieu_de[x]
        // fails the regex and is skipped.
        if (AgsvLenhKiem.laTenMau(el)) {
            val goc = el.dropLast(3)
            val ds = AgsvItem.tatCa(duAn).mapNotNull { x ->
                val id = AgsvItem.s(x, "id"); val t = ten[id] ?: ""
                if (t.startsWith("$goc[") && AgsvLenhKiem.re("^[A-Za-z_][A-Za-z0-9_]*\\[[0-9]+\\]$", t))
                    t.drop(goc.length + 1).dropLast(1).toIntOrNull()?.let { it to id } else null
            }.sortedBy { it.first }.map { it.second }
            if (ds.isEmpty()) return emptyList<String>() to "không có phần tử nào khớp «$el» (xem ags xvid -project:X ls)"
            return ds to null
        }
        // A scene name maps to "canh[i]" so later steps can use chiSo's index form; the first
        // scene with that name wins.
        for ((i, c) in AgsvItem.dsClip(duAn).withIndex()) if (AgsvItem.s(c, "ten") == el) return listOf("canh[$i]") to null
        return emptyList<String>() to "không có phần tử/cảnh tên «$el» (xem ags xvid -project:X ls)"
    }

    /** dat ten cho MOT phan tu (el) hoac canh (el = canh[i]); null = thanh cong */
    private fun datTen(el: String, ten: String): String? {
        // The name is validated first; tenHopLe returns a message when it rejects the name. Scene
        // targets are recognised by laCanh and resolved through chiSo. Any other target must be an
        // item id that timItem finds exactly once.
        AgsvLenhKiem.tenHopLe(ten)?.let { return it }
        if (AgsvLenhKiem.laCanh(el)) {
            val i = chiSo(el).firstOrNull() ?: return "không thấy «$el»"
            // An empty boQua excludes no item from the duplicate check.
            if (tenDaCo(ten, "")) return "tên «$ten» đã có trong dự án"
            clips[i].put("ten", ten); return null
        }
        val vt = timItem(el) ?: return "không thấy item «$el»"
        // boQua: chinh item dang doi ten
        if (tenDaCo(ten, AgsvItem.s(layItem(vt), "id"))) return "tên «$ten» đã có trong dự án"
        layItem(vt).put("ten", ten); return null
    }

    /** sau *.add: ghi ten mac dinh cho item moi chua co ten */
    private fun ghiTenMoi(truoc: Set<String>) {
        // Defaults are computed once over the whole project after the command ran. Only items it
        // created (id absent from truoc) that are still unnamed get their default written into
        // "ten". That fixes the name even if later additions or removals would change the
        // generated numbering.
        val ten = tenDay()
        val moi = AgsvItem.tatCa(duAn).filter { AgsvItem.s(it, "ten").isEmpty() && AgsvItem.s(it, "id") !in truoc }
            .map { AgsvItem.s(it, "id") }
        for (id in moi) timItem(id)?.let { layItem(it).put("ten", ten[id]) }
    }

    /**
     * Mota verbs go straight to apMoTa. Otherwise a ten: argument is split off by tachTen and the
     * element is resolved to one or more targets. The command is then replayed per target through
     * voi with the remaining args; item.name goes to datTen and everything else to apMotLenh.
     */
    fun apLenhTen(l0: AgsvLenh): String? {
        if (l0.verb == "nguon.mota.set" || l0.verb == "nguon.mota.del") return apMoTa(l0)
        // This snapshot must be taken before applying, so ghiTenMoi can tell which items are new.
        val truoc = AgsvItem.tatCa(duAn).map { AgsvItem.s(it, "id") }.toSet()
        val tt = AgsvLenhKiem.tachTen(l0.verb, l0.args)
        val (ds, loiDs) = giaiEl(l0.element)
        loiDs?.let { return it }
        // Giving every match of a pattern the same name would break name uniqueness, so patterns
        // are refused for item.name.
        if (l0.verb == "item.name" && AgsvLenhKiem.laTenMau(l0.element))
            return "item name không dùng mẫu [*] (đổi tên từng phần tử)"
        // Targets are applied in order and the first error returns at once; targets already
        // handled keep their changes. In a pattern add each iteration may overwrite kq[l0.id], so
        // a ten: name lands on the item created last.
        for (el in ds) {
            val l = l0.voi(el, tt.con)
            if (l.verb == "item.name") {
                if (l.args.size != 1) return "item name cần đúng 1 tham số (tên mới)"
                datTen(el, l.args[0])?.let { return it }
            } else apMotLenh(l)?.let { return it }
        }
        // add/duplicate/timeline: dat ten mac dinh cho item moi chua co ten
        if (l0.verb.endsWith(".add") || l0.verb == "item.duplicate" || l0.verb.startsWith("timeline.")) ghiTenMoi(truoc)
        // ten: dat ten cho phan tu vua tao boi lenh nay
        if (tt.co) {
            // kq[l0.id] is set only by appliers that record a result; when nothing was recorded, a
            // ten: argument is rejected.
            val taoId = kq[l0.id]
            if (taoId.isNullOrEmpty()) return "ten: chỉ dùng với lệnh *.add tạo phần tử"
            datTen(taoId, tt.ten)?.let { return it }
        }
        return null
    }

    /**
     * Gives an item an absolute project time range [t0, t1] from the two args, after xcKhoang
     * validates them. Only types listed in AgsvXC.loai qualify. A scene item (first >= 0) is moved
     * to the project-level list and keeps its id; text carrying "cu" is baked first through
     * bakeCanhChu.
     */
    private fun apSpanXC(l: AgsvLenh): String? {
        val kh = AgsvLenhKiem.xcKhoang(l.args[0], l.args[1]); kh.err?.let { return it }
        var vt = timItem(l.element) ?: return "không thấy item «${l.element}» (hoặc id trùng)"
        val loai = AgsvItem.s(layItem(vt), "loai")
        if (loai !in AgsvXC.loai) return "item span chỉ cho chữ/hình/video/sticker (không phải «$loai»)"
        // item trong canh → chuyen len cap du an (giu id)
        if (vt.first >= 0) {
            if (AgsvItem.s(layItem(vt), "cu").isNotEmpty()) bakeCanhChu(vt.first) // chu trong canh bake ra anh truoc khi chuyen
            val item = layItem(vt)
            val id = AgsvItem.s(item, "id")
            suaDsItem(vt.first) { v -> v.removeAll { AgsvItem.s(it, "id") == id } }
            // tu/den are the scene-relative show times set by item.show; they are dropped because
            // the item now runs on t0/t1.
            item.remove("tu"); item.remove("den")
            val its = dsDuAn(); its.add(item); duAn.put("items", J.arr(its))
            // The item is located again by id; the fallback points at the last project entry,
            // where it was just appended.
            vt = timItem(id) ?: (-1 to its.size - 1)
        }
        layItem(vt).put("t0", kh.t0).put("t1", kh.t1)
        return null
    }

    /**
     * Reorders a project-level item, which is allowed only if it carries t0 (set by item span).
     * "front" moves it to the end of the list and clears "layer"; "back" moves it to index 0 and
     * sets layer to "duoi"; up and down move it one slot, clamped. Example: with 5 items and i =
     * 2, after removal n = 4; "up" reinserts it at 3 and "down" at 1.
     */
    private fun layerXC(i: Int, h: String): String? {
        val its = dsDuAn()
        if (i !in its.indices || AgsvItem.n(its[i], "t0") == null)
            return "lớp chỉ đổi được với item xuyên cảnh (đã «item span»)"
        val it = its.removeAt(i)
        val n = its.size
        val vt = when (h) { "front" -> { it.remove("layer"); n }; "back" -> { it.put("layer", "duoi"); 0 }; "up" -> minOf(n, i + 1); else -> maxOf(0, i - 1) }
        its.add(vt, it); duAn.put("items", J.arr(its)); return null
    }

    // ===== helpers =====

    private fun dsDuAn(): MutableList<JSONObject> = AgsvItem.dsItem(duAn.opt("items"))
    /**
     * Sets a scene string: an empty value removes the key instead of storing an empty string. An
     * out-of-range scene index does nothing, as in datSo and boKhoa.
     */
    private fun dat(canh: Int, k: String, v: String) { clips.getOrNull(canh)?.let { if (v.isEmpty()) it.remove(k) else it.put(k, v) } }
    private fun datSo(canh: Int, k: String, v: Double) { clips.getOrNull(canh)?.put(k, v) }

    /** lam chan (v/2*2) va kep trong [240, 4096] */
    private fun kepKhung(v: Int): Int = minOf(4096, maxOf(240, v / 2 * 2))

    /**
     * kepKhung rounds each side down to an even number and clamps it to [240, 4096]: 1081 becomes
     * 1080, 100 becomes 240 and 5000 becomes 4096.
     */
    private fun datKhung(w: Int, h: Int) {
        duAn.put("khung", J.arr(listOf(kepKhung(w), kepKhung(h))))
    }

    /** chi so canh tu el: "canh[3]" hoac ten tep video/anh */
    private fun chiSo(el: String): List<Int> {
        // Any element containing a bracketed integer is read as a scene index, whatever comes
        // before the bracket, and an out-of-range index gives an empty list. Otherwise every scene
        // whose "video" or "anh" path ends in el after the last '/' matches, so a file shared by
        // several scenes returns all of them. Example: "canh[3]" with 2 scenes gives an empty
        // list.
        val cl = clips
        val a = el.indexOf('[')
        val b = el.indexOf(']')
        if (a >= 0 && b >= 0) {
            val n = el.substring(a + 1, b).toIntOrNull()
            if (n != null) return if (n in cl.indices) listOf(n) else emptyList()
        }
        return cl.indices.filter { i ->
            listOf("video", "anh").any { k -> (cl[i].opt(k) as? String)?.substringAfterLast('/') == el }
        }
    }

    private fun boKhoa(canh: Int, k: String) { clips.getOrNull(canh)?.remove(k) }

    /** kiem id co trong catalog `loai` cua iPhone; catalog chua co = bo qua */
    private fun kiemCat(loai: String, id: String, them: List<String> = emptyList()): String? {
        // When env has no catalog for loai, the check is skipped. Otherwise id must be in the
        // catalog or in them (extra ids such as env.chuyenBay for transitions); for fonts, a
        // Google font that env recognises is also accepted. The error lists at most 12 known ids.
        val co = env.cat(loai) ?: return null
        if (id !in co && id !in them) {
            // font google duoc chap nhan khi env nhan ra
            if (loai == "font" && env.googleFont(id) != null) return null
            return "«$id» không có trong catalog $loai của iPhone (có: ${(co + them).take(12).joinToString(", ")}…)"
        }
        return null
    }

    /** doi font= sang id google font neu env nhan ra */
    fun canonFont(kv: Map<String, String>): Map<String, String> {
        // Only the font key is rewritten, and only when env.googleFont returns an id; other keys
        // and unrecognised fonts pass through. Callers run kiemCatChu on the original map before
        // this call.
        val o = kv.toMutableMap()
        kv["font"]?.let { env.googleFont(it)?.let { id -> o["font"] = id } }
        return o
    }

    /**
     * Checks font, then style, then anim, and returns the first failure; absent keys are not
     * checked.
     */
    private fun kiemCatChu(kv: Map<String, String>): String? {
        kv["font"]?.let { kiemCat("font", it)?.let { m -> return m } }
        kv["style"]?.let { kiemCat("style", it)?.let { m -> return m } }
        kv["anim"]?.let { if (!env.animOK(it)) return "hiệu ứng chữ «$it» không có trên iPhone" }
        return null
    }

    /** id cho item MOI: tu sinh hoac lenh mang id:X (dung X, xung dot → loi) */
    private fun capId(kv: Map<String, String>): Pair<String?, String?> {
        // An explicit id: argument is used as given unless an item already has it, which is an
        // error rather than a rename. Without one, idMoi is called again until its id matches no
        // existing item.
        kv["id"]?.let { s ->
            if (AgsvItem.tatCa(duAn).any { AgsvItem.s(it, "id") == s })
                return null to "id «$s» đã có trong dự án"
            return s to null
        }
        var id = AgsvItem.idMoi(duAn)
        while (AgsvItem.tatCa(duAn).any { AgsvItem.s(it, "id") == id }) id = AgsvItem.idMoi(duAn)
        return id to null
    }

    /** vi tri item theo id: (chi so canh, j) hoac (-1, j) o cap du an; null neu khong co hoac trung id */
    private fun timItem(id: String): Pair<Int, Int>? {
        // Searches project-level items and every scene's items, and returns the position only when
        // exactly one item has the id. No match and duplicate ids both give null. Example: an id
        // found only at project index 2 gives (-1, 2); one found only in scene 0 at index 1 gives
        // (0, 1).
        val r = ArrayList<Pair<Int, Int>>()
        dsDuAn().forEachIndexed { j, x -> if (AgsvItem.s(x, "id") == id) r.add(-1 to j) }
        clips.forEachIndexed { i, c -> AgsvItem.dsItem(c.opt("items")).forEachIndexed { j, x -> if (AgsvItem.s(x, "id") == id) r.add(i to j) } }
        return if (r.size == 1) r[0] else null
    }

    /**
     * first < 0 selects the project-level list, otherwise the items of scene first; second indexes
     * that list. Positions must come from a fresh timItem call, because any insert or removal
     * shifts them.
     */
    private fun layItem(vt: Pair<Int, Int>): JSONObject =
        (if (vt.first < 0) dsDuAn() else AgsvItem.dsItem(clips[vt.first].opt("items")))[vt.second]

    /**
     * Read-modify-write of one scene's items: f edits the list, then the result is stored back
     * under "items" as a new array.
     */
    private fun suaDsItem(canh: Int, f: (MutableList<JSONObject>) -> Unit) {
        val c = clips[canh]
        val its = AgsvItem.dsItem(c.opt("items"))
        f(its)
        c.put("items", J.arr(its))
    }

    /** gop cac khoa chu tu kv vao item */
    private fun gopKhoaChu(item: JSONObject, kv: Map<String, String>): String? {
        // Copies the recognised text keys from kv onto item and leaves absent keys untouched.
        // Numbers that fail to parse fall back to defaults (co 0.04, tre 0, x and y 0.5). Colours
        // are lowercased, and dam/nghieng become true only for "on".
        kv["t"]?.let { item.put("t", it) }
        kv["co"]?.let { item.put("co", it.toDoubleOrNull() ?: 0.04) }
        kv["mau"]?.let { item.put("mau", it.lowercase()) }
        for (k in listOf("style", "font", "anim", "don_vi", "canh")) kv[k]?.let { item.put(k, it) }
        kv["tre"]?.let { item.put("tre", it.toDoubleOrNull() ?: 0.0) }
        kv["dam"]?.let { item.put("dam", it == "on") }
        kv["nghieng"]?.let { item.put("nghieng", it == "on") }
        // neo= dat diem neo; x=/y= ghi SAU nen ghi de neu cung co
        kv["neo"]?.let {
            item.put("neo", it)
            val (nx, ny) = diemNeo(it)
            item.put("x", nx).put("y", ny)
        }
        // Example: neo:tr with x:0.3 gives x 0.3 and y 0.04, because diemNeo sets (0.96, 0.04) and
        // x is then overwritten.
        kv["x"]?.let { item.put("x", it.toDoubleOrNull() ?: 0.5) }
        kv["y"]?.let { item.put("y", it.toDoubleOrNull() ?: 0.5) }
        return null
    }

    /** tham so dang khoa:gia tri -> map (giu thu tu) */
    private fun kvCua(args: List<String>): LinkedHashMap<String, String> {
        // Arguments that AgsvLenhKiem.tach cannot split are skipped. A repeated key keeps its last
        // value but stays at the position where it first appeared.
        val o = LinkedHashMap<String, String>()
        for (a in args) AgsvLenhKiem.tach(a)?.let { o[it.first] = it.second }
        return o
    }

    /** bake cac item chu (.cu) cua canh ci theo khung du an */
    private fun bakeCanhChu(ci: Int) {
        // Passes the project frame size and env.measure, as the text measurer, to
        // AgsvItem.bakeCanh for scene ci. Callers read the item again afterwards instead of
        // keeping the object they held before the bake.
        val (w, h) = khungDA
        AgsvItem.bakeCanh(clips[ci], w.toDouble(), h.toDouble()) { t, f, s, wg -> env.measure(t, f, s, wg) }
    }

    /**
     * Adds an image, video or sticker to the first scene the element matches; args[0] is the
     * source and the rest are key:value options. The item starts at anchor c (or neo:) at
     * diemNeo's position. Width defaults to 0.3 for media and 0.25 for stickers, videos start at
     * volume 1 with looping off, and explicit x/y/rong/to/am/lap override these.
     */
    private fun apThemMedia(l: AgsvLenh): String? {
        val ci = chiSo(l.element).firstOrNull() ?: return "không thấy «${l.element}»"
        val kv = kvCua(l.args.drop(1))
        val item = JSONObject().put("neo", kv["neo"] ?: "c").also {
            val (nx, ny) = diemNeo(kv["neo"] ?: "c")
            it.put("x", nx).put("y", ny)
        }
        when (l.verb) {
            "image.add", "video.add" -> {
                // env.nguon returns (file, is-image flag, error). The flag must match the verb, so
                // an image source cannot be added with video add, and a video source cannot be
                // added with image add.
                val (tep, anh, loi) = env.nguon(l.args[0], false); loi?.let { return it }
                if (l.verb == "image.add" && !anh) return "nguồn ${l.args[0].take(8)}… là video — dùng video add"
                if (l.verb == "video.add" && anh) return "nguồn ${l.args[0].take(8)}… là ảnh — dùng image add"
                item.put("loai", if (l.verb == "image.add") "hinh" else "video").put("nguon", l.args[0])
                    .put("tep", tep).put("rong", 0.3)
                if (l.verb == "video.add") item.put("am", 1.0).put("lap", false)
            }
            else -> {
                if (!env.sticker(l.args[0])) return "sticker «${l.args[0]}» không có — xem ags xvid ios … info sticker"
                item.put("loai", "sticker").put("nguon", "st:${l.args[0]}").put("rong", 0.25)
            }
        }
        kv["x"]?.let { item.put("x", it.toDoubleOrNull() ?: 0.5) }
        kv["y"]?.let { item.put("y", it.toDoubleOrNull() ?: 0.5) }
        kv["rong"]?.let { item.put("rong", it.toDoubleOrNull() ?: 0.3) }
        kv["to"]?.let { item.put("to", it.toDoubleOrNull() ?: 1.0) }
        kv["am"]?.let { item.put("am", it.toDoubleOrNull() ?: 1.0) }
        kv["lap"]?.let { item.put("lap", it == "on") }
        // The id is assigned last, so an id clash returns before the item is inserted into the
        // scene.
        val (id, cloi) = capId(kv); cloi?.let { return it }
        item.put("id", id!!)
        suaDsItem(ci) { it.add(item) }
        kq[l.id] = AgsvItem.s(item, "id")
        return null
    }

    /**
     * Edits a media item in place after type checks: hinh, video and sticker accept the media.*
     * verbs, while video.* verbs need a video. Unparseable numbers fall back per key: speed and
     * volume to 1, size to 0.3, blur and rounding to 0.
     */
    private fun apSuaMedia(l: AgsvLenh, vt: Pair<Int, Int>): String? {
        val item = layItem(vt)
        val loai = AgsvItem.s(item, "loai")
        if (loai !in listOf("hinh", "video", "sticker"))
            return "item ${l.element} là «$loai», ${l.verb} chỉ dùng cho hình/video/sticker"
        if (l.verb.startsWith("video.") && loai != "video")
            return "item ${l.element} là «$loai», ${l.verb} chỉ dùng cho video"
        val kv = kvCua(l.args)
        when (l.verb) {
            "video.trim" -> {
                kv["vao"]?.let { item.put("vao", it.toDoubleOrNull() ?: 0.0) }
                kv["dai"]?.let { item.put("dai", it.toDoubleOrNull() ?: 1.0) }
            }
            "video.loop" -> item.put("lap", l.args[0] == "on")
            "video.speed" -> item.put("toc", numArg(l, 0, 1.0))
            "video.volume" -> item.put("am", numArg(l, 0, 1.0))
            "media.crop" -> {
                // Crop is stored as [l, t, r, b] fractions, and a stored array of another length
                // is replaced by zeros. Opposite sides must sum below 0.95: l 0.4 with r 0.5 gives
                // 0.9 and is stored, while l 0.5 with r 0.5 gives 1.0 and is refused with the item
                // unchanged.
                val c = (J.soMang(item.opt("cat"))?.takeIf { it.size == 4 }
                    ?.toMutableList() ?: mutableListOf(0.0, 0.0, 0.0, 0.0))
                for ((i, k) in listOf("l", "t", "r", "b").withIndex()) kv[k]?.let { c[i] = it.toDoubleOrNull() ?: 0.0 }
                if (c[0] + c[2] >= 0.95 || c[1] + c[3] >= 0.95) return "crop quá tay: l+r và t+b phải < 0,95"
                item.put("cat", J.arr(c.toList()))
            }
            "media.size" -> item.put("rong", numArg(l, 0, 0.3))
            "media.blur" -> item.put("mo", numArg(l, 0, 0.0))
            "media.border" -> { val k = l.args[0].lowercase(); item.put("vien", k); item.put("vien_day", numArg(l, 1, 0.0)) }
            "media.round" -> item.put("bo", numArg(l, 0, 0.0))
        }
        return null
    }

    /**
     * Falls back to mac only for a non-numeric argument; index i must exist in args.
     */
    private fun numArg(l: AgsvLenh, i: Int, mac: Double): Double = l.args[i].toDoubleOrNull() ?: mac

    /** music set/volume/fade/trim: item nhac o cap du an hoac trong canh */
    private fun apNhac(l: AgsvLenh, ds: List<Int>): String? {
        // Music is the first "nhac" item, either at project level (empty element, ci = -1) or in
        // the first matched scene. Old-format projects are converted by canV2 first. music.set and
        // music.volume take a positional first arg, so only fade and trim parse key:value options.
        canV2()
        val kv = kvCua(if (l.verb == "music.set" || l.verb == "music.volume") emptyList() else l.args)
        val daCanh = l.element.isNotEmpty()
        val ci = if (daCanh) (ds.firstOrNull() ?: return "không thấy «${l.element}»").let { it } else -1
        val its: MutableList<JSONObject> = if (ci < 0) dsDuAn() else AgsvItem.dsItem(clips[ci].opt("items"))
        var mvi = its.indexOfFirst { AgsvItem.s(it, "loai") == "nhac" }.takeIf { x -> x >= 0 }
        if (l.verb == "music.set") {
            env.amThanh(l.args[0])?.let { return it }
            val (tep, _, loi) = env.nguon(l.args[0], true); loi?.let { return it }
            // Setting a new source on existing music also removes "bat", which turns it back on.
            // Without existing music, a new item with a generated id is appended at volume 1.
            if (mvi != null) { its[mvi].put("tep", tep).put("nguon", l.args[0]); its[mvi].remove("bat") }
            else {
                val item = JSONObject().put("loai", "nhac").put("tep", tep).put("nguon", l.args[0]).put("am", 1.0)
                item.put("id", capId(emptyMap()).first!!); its.add(item); mvi = its.size - 1
            }
            ghiDs(ci, its)
            // On this path mvi points at the updated or newly added music item.
            kq[l.id] = AgsvItem.s(its[mvi], "id")
        } else {
            val vt = mvi ?: return "chưa có nhạc ở đây — dùng music set <sha> trước (info nguon)"
            when (l.verb) {
                "music.volume" -> its[vt].put("am", l.args[0].toDoubleOrNull() ?: 1.0)
                "music.fade" -> {
                    kv["in"]?.let { its[vt].put("dan", it.toDoubleOrNull() ?: 0.0) }
                    kv["out"]?.let { its[vt].put("tat", it.toDoubleOrNull() ?: 0.0) }
                }
                else -> {   // music trim
                    kv["vao"]?.let { its[vt].put("vao", it.toDoubleOrNull() ?: 0.0) }
                    kv["dai"]?.let { its[vt].put("dai", it.toDoubleOrNull() ?: 1.0) }
                }
            }
            ghiDs(ci, its)
        }
        // AgsvItem.guong runs after both music paths, as it does at the end of apItem.
        AgsvItem.guong(duAn)
        return null
    }

    /**
     * ci < 0 writes the project-level list, otherwise scene ci's list; this matches how apNhac
     * chose its list.
     */
    private fun ghiDs(ci: Int, its: List<JSONObject>) {
        (if (ci < 0) duAn else clips[ci]).put("items", J.arr(its))
    }

    /**
     * `text span A-B [dam] [nghieng] [mau:#hex]` / `text span clear`.
     * Khoang [a,b) tinh theo so ky tu AgsvSub.ky; toi da 12 doan moi chu.
     */
    private fun apSpan(l: AgsvLenh, vt: Pair<Int, Int>): String? {
        // Adds or updates a formatting span on a text item. Example: "3-7 dam mau:#FF0000" builds
        // {a:3, b:7, dam:true, mau:"#ff0000"}. A stored span with the same a and b gets these keys
        // merged in, with flags already set kept; otherwise the span is appended. Endpoints are
        // compared as doubles because stored JSON numbers may be Int or Double.
        val cur = layItem(vt)
        if (l.args == listOf("clear")) { cur.remove("spans"); return null }
        val kd = l.args[0].split("-").mapNotNull { it.toIntOrNull() }
        if (kd.size != 2) return "span sai"
        val n = AgsvSub.ky(AgsvItem.s(cur, "t"))
        // Only the end is checked against the character count from AgsvSub.ky; for text of 5
        // characters, 2-6 is refused.
        if (kd[1] > n) return "span ${kd[0]}-${kd[1]} vượt độ dài chữ (${n} ký tự)"
        val sp = JSONObject().put("a", kd[0]).put("b", kd[1])
        l.args.drop(1).forEach { t -> when {
            t == "dam" -> sp.put("dam", true)
            t == "nghieng" -> sp.put("nghieng", true)
            t.startsWith("mau:") -> sp.put("mau", t.drop(4).lowercase())
        } }
        val ds = AgsvItem.dsItem(cur.opt("spans"))
        val j = ds.indexOfFirst { (it.opt("a") as? Number)?.toDouble() == kd[0].toDouble()
            && (it.opt("b") as? Number)?.toDouble() == kd[1].toDouble() }
        if (j >= 0) for (k in sp.keys()) ds[j].put(k, sp.opt(k)) else ds.add(sp)
        // The limit is checked before "spans" is written, so the key is only updated when at most
        // 12 spans remain.
        if (ds.size > 12) return "tối đa 12 đoạn định dạng mỗi chữ — dùng text span clear"
        cur.put("spans", J.arr(ds))
        return null
    }

    /** du an v1 -> chuyen sang mo hinh item truoc khi sua */
    private fun canV2() { if (!AgsvItem.laV2(duAn)) AgsvItem.cuSangItem(duAn) }

    /** item kf add/set/del/ls: chi cho cac loai co trong AgsvKf.THEO_LOAI */
    private fun apKf(l: AgsvLenh): String? {
        // Runs keyframe verbs on an item found by id; the item's type must have an entry in
        // AgsvKf.THEO_LOAI. item.kf.ls only writes the count and canonical JSON into kq. Before an
        // edit, a scene text item with "cu" is baked and located again. An empty or null list from
        // suaKf removes "kf".
        var vt = timItem(l.element) ?: return "không thấy item «${l.element}» (hoặc id trùng)"
        var cur = layItem(vt)
        val loai = AgsvItem.s(cur, "loai")
        if (AgsvKf.THEO_LOAI[loai] == null)
            return "item ${l.element} là «$loai» — kf chỉ cho chữ/sub/hình/video/sticker"
        if (l.verb == "item.kf.ls") {
            val ms = AgsvItem.dsItem(cur.opt("kf"))
            kq[l.id] = "${ms.size} mốc ${J.canon(J.arr(ms))}"
            return null
        }
        if (AgsvItem.s(cur, "cu").isNotEmpty() && vt.first >= 0) {
            bakeCanhChu(vt.first)
            vt = timItem(l.element) ?: return "không thấy item «${l.element}»"
            cur = layItem(vt)
        }
        val r = AgsvKfLenh.suaKf(l.verb, l.args, loai, AgsvItem.dsItem(cur.opt("kf")))
        if (!r.ok) return r.err
        val ms = r.ms
        if (ms.isNullOrEmpty()) cur.remove("kf") else cur.put("kf", J.arr(ms))
        return null
    }

    /**
     * sub add/set/ls/line. sub add co at/dur: item xuyen canh voi thoi gian tuyet doi
     * (1 sub moi du an); khong co: item trong canh (1 sub moi canh).
     */
    private fun apSub(l: AgsvLenh): String? {
        // sub.add with at/dur gives absolute t0/t1 and a project-level item, and only one such sub
        // may exist per project. Without at/dur the sub goes into the first matched scene, one per
        // scene. Font, style and anim are validated, AgsvSubLenh.moi builds the item, and the id
        // is assigned before insertion, so a clash leaves the project unchanged.
        if (l.verb == "sub.add") {
            val ad = AgsvLenhKiem.tachAtDur(l.args)
            var args = l.args
            var xc: Pair<Double, Double>? = null
            if (ad.co) {
                val x = AgsvLenhKiem.xcAtDur(ad.at, ad.dur); x.err?.let { return it }
                xc = x.t0 to x.t1; args = ad.rest
            }
            val ci: Int
            if (xc != null && xc.second >= 0) {
                dsDuAn().firstOrNull { AgsvItem.s(it, "loai") == "sub" }?.let { return "đã có sub xuyên cảnh id=${AgsvItem.s(it, "id")} (dùng sub set / sub line)" }
                ci = 0                                        // item moi vao cap du an
            } else {
                ci = chiSo(l.element).firstOrNull() ?: return "không thấy «${l.element}»"
                AgsvItem.dsItem(clips[ci].opt("items")).firstOrNull { AgsvItem.s(it, "loai") == "sub" }
                    ?.let { return "đã có sub id=${AgsvItem.s(it, "id")} (dùng sub set / sub line)" }
            }
            val kv0 = kvCua(args)
            kiemCatChu(kv0)?.let { return it }
            val kv = canonFont(kv0)
            val item = AgsvSubLenh.moi(kv)
            val (sid, cloi) = capId(kv)
            cloi?.let { return it }   // truoc khi ghi item
            item.put("id", sid!!)
            if (xc != null) {
                item.put("t0", xc.first).put("t1", xc.second)
                val its = dsDuAn(); its.add(item); duAn.put("items", J.arr(its))
            } else suaDsItem(ci) { v -> v.add(item) }
            kq[l.id] = AgsvItem.s(item, "id")
            return null
        }
        // set/ls/line: ap vao item sub co san (trong canh hoac xuyen canh)
        val vt = timItem(l.element) ?: return "không thấy item «${l.element}» (hoặc id trùng)"
        val cur = layItem(vt)
        if (AgsvItem.s(cur, "loai") != "sub")
            return "item ${l.element} là «${AgsvItem.s(cur, "loai")}», không phải phụ đề sub"
        if (l.verb == "sub.set") {
            val kv = kvCua(l.args)
            kiemCatChu(kv)?.let { return it }
            AgsvSubLenh.gopKhoa(cur, canonFont(kv))
            return null
        }
        val ds = AgsvSub.dong(cur)
        if (l.verb == "sub.ls") {
            kq[l.id] = "${ds.size} dòng\n" +
                ds.mapIndexed { i, s -> "${i + 1}: ${s.t0}–${s.t1} \"${s.t}\"" }.joinToString("\n")
            return null
        }
        val (moi, loi) = AgsvSubLenh.suaDong(l.verb, l.args, ds)
        if (moi == null) return loi
        AgsvSubLenh.ghiDong(cur, moi)
        return null
    }

    /**
     * Converts old projects with canV2 and parses the args as key:value once, then dispatches by
     * verb. AgsvItem.guong runs at the end, but several branches return directly and skip it: sub
     * and kf verbs, item.motion, item.span, project-level item.layer and every error.
     */
    private fun apItem(l: AgsvLenh): String? {
        canV2()
        val kv = kvCua(l.args)
        when (l.verb) {
            in setOf("sub.add", "sub.set", "sub.line.set-all", "sub.ls",
                "sub.line.add", "sub.line.del", "sub.line.set") -> return apSub(l)
            "item.kf.add", "item.kf.del", "item.kf.set", "item.kf.ls" -> return apKf(l)
            "item.motion" -> {   // khong lam gi
                return null
            }
            "text.add" -> {
                // With at/dur the text becomes a cross-scene item with absolute t0/t1 in the
                // project-level list; otherwise it goes into the first matched scene. Both start
                // as centred white text at size 0.04 with empty t, and then the options are merged
                // in.
                val ad = AgsvLenhKiem.tachAtDur(l.args)
                if (ad.co) {   // co at/dur: chu xuyen canh, thoi gian tuyet doi
                    val xc = AgsvLenhKiem.xcAtDur(ad.at, ad.dur); xc.err?.let { return it }
                    val kvx = kvCua(ad.rest)
                    kiemCatChu(kvx)?.let { return it }
                    val item = JSONObject().put("loai", "chu").put("neo", "c").put("co", 0.04)
                        .put("mau", "#ffffff").put("x", 0.5).put("y", 0.5).put("t", "")
                    gopKhoaChu(item, canonFont(kvx))?.let { return it }
                    val (id, cloi) = capId(kvx); cloi?.let { return it }
                    item.put("id", id!!).put("t0", xc.t0).put("t1", xc.t1)
                    val its = dsDuAn(); its.add(item); duAn.put("items", J.arr(its))
                    kq[l.id] = AgsvItem.s(item, "id")
                    AgsvItem.dongBo(duAn)
                } else {
                val ci = chiSo(l.element).firstOrNull() ?: return "không thấy «${l.element}»"
                kiemCatChu(kv)?.let { return it }
                val item = JSONObject().put("loai", "chu").put("neo", "c").put("co", 0.04)
                    .put("mau", "#ffffff").put("x", 0.5).put("y", 0.5).put("t", "")
                gopKhoaChu(item, canonFont(kv))?.let { return it }
                val (id, cloi) = capId(kv); cloi?.let { return it }
                item.put("id", id!!)
                suaDsItem(ci) { it.add(item) }
                kq[l.id] = AgsvItem.s(item, "id")
                AgsvItem.dongBo(duAn)
                }
            }
            "item.remove" -> {
                val ci = chiSo(l.element).firstOrNull()
                // An element of the form canh[i] clears every "chu" item in that scene and records
                // a note in kq; any other element is treated as a single item id.
                if (ci != null && l.element.startsWith("canh[")) {
                    // canh[i]: xoa moi item chu cua canh
                    suaDsItem(ci) { v -> v.removeAll { AgsvItem.s(it, "loai") == "chu" } }
                    kq[l.id] = "đã xoá chữ của cảnh"
                } else {
                    val vt = timItem(l.element) ?: return "không thấy item «${l.element}» (hoặc id trùng)"
                    if (vt.first < 0) { val its = dsDuAn(); its.removeAt(vt.second); duAn.put("items", J.arr(its)) }
                    else suaDsItem(vt.first) { v -> v.removeAt(vt.second) }
                }
            }
            "image.add", "video.add", "sticker.add" -> apThemMedia(l)?.let { return it }
            "video.loop", "video.trim", "media.round", "media.border", "video.volume",
            "video.speed", "media.blur", "media.crop", "media.size" -> {
                val vt = timItem(l.element) ?: return "không thấy item «${l.element}» (hoặc id trùng)"
                apSuaMedia(l, vt)?.let { return it }
            }
            "item.duplicate" -> {
                // Only scene items can be duplicated; project-level items fail the first >= 0
                // check. The copy made with J.cp loses its name, so it gets a fresh default, and
                // it takes a new id or the id: argument. It is inserted right after the original
                // in the same scene, or appended to the scene given by canh:.
                val vt = timItem(l.element)?.takeIf { it.first >= 0 } ?: return "không thấy item «${l.element}» ở cảnh nào"
                if (AgsvItem.s(layItem(vt), "loai") == "sub") return "phụ đề sub không nhân đôi (mỗi cảnh một sub — dùng sub add rồi sub line set-all)"
                if (AgsvItem.s(layItem(vt), "cu").isNotEmpty()) bakeCanhChu(vt.first)
                val item = J.cp(layItem(vt))
                item.remove("ten")   // ban sao khong giu ten
                val (id, cloi) = capId(kv); cloi?.let { return it }
                item.put("id", id!!)
                val dich = kv["canh"]?.toIntOrNull() ?: vt.first
                if (dich !in clips.indices) return "canh:$dich ngoài phạm vi"
                if (dich == vt.first) suaDsItem(dich) { it.add(vt.second + 1, item) } else suaDsItem(dich) { it.add(item) }
                kq[l.id] = AgsvItem.s(item, "id")
            }
            "item.span" -> return apSpanXC(l)
            else -> {
                val vt = timItem(l.element) ?: return "không thấy item «${l.element}» (hoặc id trùng)"
                var cur = layItem(vt)
                val loai = AgsvItem.s(cur, "loai")
                if (l.verb.startsWith("text.") && loai != "chu")
                    return "item ${l.element} là «$loai», không phải chữ"
                // A scene text item with "cu" is left unbaked only for the edits listed in giu;
                // any other verb or key bakes the scene text first. Example: text.set with t: and
                // x: keeps it, text.set with co: bakes it, and text.anim keeps it only when no
                // options follow the animation name.
                if (AgsvItem.s(cur, "cu").isNotEmpty() && vt.first >= 0) {
                    val giu = when (l.verb) {
                        "text.set" -> kv.keys.all { it in setOf("t", "x", "y", "font", "style", "anim") }
                        "text.font", "text.style" -> true
                        "text.anim" -> l.args.size == 1
                        "item.move" -> kv.keys.all { it in setOf("x", "y") }
                        "item.on", "item.off" -> true
                        else -> false
                    }
                    if (!giu) { bakeCanhChu(vt.first); cur = layItem(vt) }
                }
                var loi: String? = null
                when (l.verb) {
                    "text.set" -> {
                        kiemCatChu(kv)?.let { return it }
                        loi = gopKhoaChu(cur, canonFont(kv))
                    }
                    "text.anim" -> {
                        val kvAnim = kvCua(l.args.drop(1))
                        kvAnim["anim"] = l.args[0]
                        // For anim none the key is removed from kvAnim, so validation skips it,
                        // and from the item; the remaining options are still merged.
                        if (l.args[0] == "none") kvAnim.remove("anim")
                        kiemCatChu(kvAnim)?.let { return it }
                        if (l.args[0] == "none") cur.remove("anim")
                        loi = gopKhoaChu(cur, kvAnim)
                    }
                    "text.font" -> {
                        if (l.args[0] == "none") cur.remove("font")
                        else { kiemCatChu(mapOf("font" to l.args[0]))?.let { return it }; loi = gopKhoaChu(cur, canonFont(mapOf("font" to l.args[0]))) }
                    }
                    "text.style" -> {
                        if (l.args[0] == "none") cur.remove("style")
                        else { kiemCatChu(mapOf("style" to l.args[0]))?.let { return it }; loi = gopKhoaChu(cur, mapOf("style" to l.args[0])) }
                    }
                    "text.size" -> loi = gopKhoaChu(cur, mapOf("co" to l.args[0]))
                    "text.color" -> loi = gopKhoaChu(cur, mapOf("mau" to l.args[0]))
                    "text.align" -> loi = gopKhoaChu(cur, mapOf("canh" to l.args[0]))
                    "text.bold" -> loi = gopKhoaChu(cur, mapOf("dam" to l.args[0]))
                    "text.italic" -> loi = gopKhoaChu(cur, mapOf("nghieng" to l.args[0]))
                    "text.span" -> apSpan(l, vt)?.let { return it }
                    "item.move" -> loi = gopKhoaChu(cur, kv)
                    "item.rotate" -> cur.put("goc", l.args[0].toDoubleOrNull() ?: 0.0)
                    "item.scale" -> cur.put("to", l.args[0].toDoubleOrNull() ?: 1.0)
                    "item.opacity" -> cur.put("opa", l.args[0].toDoubleOrNull() ?: 1.0)
                    "item.show" -> {
                        // tu/den are relative to the scene; project-level items use t0/t1 through
                        // item span instead.
                        if (vt.first < 0) return "item xuyên cảnh/dự án dùng «item span <t0> <t1>» (giây tuyệt đối), không dùng item show"
                        cur.put("tu", l.args[0].toDoubleOrNull() ?: 0.0)
                        cur.put("den", l.args[1].toDoubleOrNull() ?: 0.0)
                    }
                    "item.layer" -> if (vt.first < 0) return layerXC(vt.second, l.args[0]) else suaDsItem(vt.first) { v ->
                        val x = v.removeAt(vt.second); val n = v.size
                        // Scene layer order follows layerXC: front appends, back inserts at 0, and
                        // up/down step one slot with clamping, but no "layer" key is set.
                        val m = when (l.args[0]) { "front" -> n; "back" -> 0; "up" -> minOf(n, vt.second + 1); else -> maxOf(0, vt.second - 1) }
                        v.add(m, x)
                    }
                    "item.on" -> cur.remove("bat")
                    "item.off" -> cur.put("bat", false)
                    else -> return "lệnh item lạ"
                }
                if (loi != null) return loi
            }
        }
        // Reached by every item branch that did not return early.
        AgsvItem.guong(duAn)
        return null
    }

    /**
     * Builds a scene with zoom [1, 1], centre [0.5, 0.5], start 0 and speed 1. Images last 4 s;
     * videos last their duration capped at 10 s, or 5 s when the duration is unknown. The length
     * is raised to at least the transition length plus 0.5. Example: with chuyen 1.2 an image
     * keeps 4 and a 0.8 s video gets 1.7.
     */
    fun themCanh(duong: String, anh: Boolean, gio: Double?, sau: Int?) {
        val chuyen = J.n(duAn, "chuyen") ?: 0.0
        val c = JSONObject().put("zoom", J.arr(listOf(1.0, 1.0))).put("tam", J.arr(listOf(0.5, 0.5))).put("vao", 0.0).put("toc", 1.0)
        val d: Double
        if (anh) { c.put("anh", duong); d = 4.0 } else { c.put("video", duong); d = minOf(gio ?: 5.0, 10.0) }
        c.put("dai", maxOf(d, chuyen + 0.5))
        val cs = clips.toMutableList()
        // sau = k inserts after scene k and null appends; sau + 1 is clamped to the list size, so
        // inserting after the last scene also appends.
        val vt = minOf((sau ?: (cs.size - 1)) + 1, cs.size)
        cs.add(vt, c)
        duAn.put("clip", J.arr(cs))
    }

    // ===== ap 1 lenh =====

    /** ap 1 lenh; null = ok, khac null = thong bao loi. */
    fun apMotLenh(l: AgsvLenh): String? {
        // The element must be a scene index, a source file name or something laItem accepts. ds
        // holds every scene it matched, and the per-scene verbs loop over it.
        val ds = chiSo(l.element)
        // el phai la canh/tep co san hoac id item
        if (l.element.isNotEmpty() && ds.isEmpty() && !AgsvLenhKiem.laItem(l.element))
            return "không thấy phần tử «${l.element}» trong dự án"
        // filter.apply is handled before the group dispatch; the filter name is lowercased and
        // looked up with getValue.
        if (l.verb == "filter.apply") {
            val id = AgsvLenhKiem.loc.getValue(l.args[0].lowercase())
            ds.forEach { dat(it, "loc", id) }
            return null
        }
        if (AgsvLenhKiem.nhomAp(l.verb) == "item") return apItem(l)
        when (l.verb) {
            "frame.set" -> {
                // The aspect switch keeps the shorter side: for 720x1280, m = 720, so 16:9 gives
                // 1280x720, 9:16 gives 720x1280 and any other value gives 720x720, after which
                // kepKhung rounds and clamps.
                val (w, h) = khungDA; val m = minOf(w, h).toDouble()
                val (nw, nh) = when (l.args[0]) { "16:9" -> 16 * m / 9 to m;
                    "9:16" -> m to 16 * m / 9; else -> m to m }
                datKhung(Math.round(nw).toInt(), Math.round(nh).toInt())
            }
            "frame.size" -> datKhung(l.args[0].toInt(), l.args[1].toInt())
            "trim" ->
                for (a in l.args) {
                    // Each arg is key:value and is written to every matched scene; dai is held to
                    // at least the transition length plus 0.1. Example: with chuyen 0.5, dai:0.3
                    // stores 0.6.
                    val p = a.split(":", limit = 2); val v = p[1].toDoubleOrNull() ?: 0.0
                    // dai khong ngan hon thoi gian chuyen canh + 0.1
                    ds.forEach { datSo(it, p[0], if (p[0] == "dai") maxOf((J.n(duAn, "chuyen") ?: 0.0) + 0.1, v) else v)
                    }
                }
            "zoom.set" -> {
                // Edits only the first matched scene. a and b replace the two entries of "zoom"
                // (default [1, 1]). tam and tam2 take comma-separated numbers, with 0.5 for parts
                // that fail to parse, and tam2:off removes tam2.
                val ci = ds.firstOrNull() ?: return "không thấy cảnh"; val c = clips.getOrNull(ci) ?: return "không thấy cảnh"
                val kv = kvCua(l.args)
                val zz: MutableList<Double> = (J.soMang(c.opt("zoom"))?.takeIf { it.size == 2 }?.toMutableList() ?: mutableListOf(1.0, 1.0))
                kv["a"]?.let { zz[0] = it.toDoubleOrNull() ?: 1.0 }; kv["b"]?.let { zz[1] = it.toDoubleOrNull() ?: 1.0 }
                c.put("zoom", J.arr(zz))
                for (k in listOf("tam", "tam2")) kv[k]?.let { v -> if (k == "tam2" && v == "off") c.remove("tam2") else c.put(k, J.arr(v.split(",").map { it.toDoubleOrNull() ?: 0.5 })) }
            }
            "speed" -> ds.forEach { datSo(it, "toc", l.args[0].toDoubleOrNull() ?: 1.0) }
            "transition.len" -> duAn.put("chuyen", l.args[0].toDoubleOrNull() ?: 0.0)
            "filter.all" -> { val a = l.args[0].lowercase(); if (a == "none") duAn.remove("tong") else duAn.put("tong", AgsvLenhKiem.loc.getValue(a)) }
            "title.set" -> { val k = l.args[0]; val v = l.args[1]
                // Catalog checks run only for a non-empty value; an empty value clears the key
                // through dat. chu_y is stored as a number, 0.5 if it fails to parse.
                if (v.isNotEmpty()) {
                    if (k == "chu_font") kiemCat("font", v)?.let { return it }
                    if (k == "chu_style") kiemCat("style", v)?.let { return it }
                    if (k == "chu_anim" && !env.animOK(v)) return "hiệu ứng chữ «$v» không có"
                }
                ds.forEach { if (k == "chu_y") datSo(it, k, v.toDoubleOrNull() ?: 0.5) else dat(it, k, v) } }
            "fx.level" -> ds.forEach { datSo(it, "fx_k", l.args[0].toDoubleOrNull() ?: 1.0) }
            "subtitle.text", "subtitle.time" -> {
                // Timed subtitles are parsed from phu_de with AgsvPhuDe. Line k gets new text, or
                // new times bounded by AgsvPhuDe.gioi of the scene's vao, dai (10 when missing)
                // and toc. Only tu, cau and sua_tay are written onto a copy of the stored object,
                // so its other keys survive.
                val i = ds.firstOrNull()?.takeIf { it in clips.indices } ?: return "không thấy cảnh"
                val c = clips[i]
                val pj = c.opt("phu_de") as? JSONObject ?: return "cảnh $i chưa có phụ đề có thời gian"
                val pd = AgsvPhuDe.tuJson(pj) ?: return "cảnh $i chưa có phụ đề có thời gian"
                val k = l.args[0].toInt()
                if (k !in pd.cau.indices) return "dòng phụ đề $k không có (cảnh có ${pd.cau.size} dòng)"
                if (l.verb == "subtitle.text") pd.suaChu(k, l.args[1])
                else pd.keoCau(k, l.args[1].toDouble(), l.args[2].toDouble(),
                    AgsvPhuDe.gioi(J.n(c, "vao"), J.n(c, "dai") ?: 10.0, J.n(c, "toc")))
                val o = J.cp(pj)
                val m = pd.json()
                o.put("tu", m.opt("tu"))
                o.put("cau", m.opt("cau"))
                if (pd.suaTay) o.put("sua_tay", true)
                c.put("phu_de", o)
            }
            "timeline.duplicate" -> {   // nhan doi canh, item trong ban sao nhan id moi
                val i = l.args[0].toInt()
                val r = (if (i in clips.indices) AgsvCanhOps.nhanDoi(clips, i) else null)
                    ?: return "không nhân đôi được cảnh $i"
                // nhanDoi returns the new scene list plus a value that doiIdMoiCanh uses to give
                // the items of the copy new ids.
                duAn.put("clip", J.arr(r.first)); AgsvItem.doiIdMoiCanh(duAn, r.second)
            }
            "timeline.move" -> {
                val a = l.args[0].toInt(); val b = l.args[1].toInt()
                if (a !in clips.indices || b !in clips.indices) return "chỉ số cảnh ngoài phạm vi"
                duAn.put("clip", J.arr(AgsvCanhOps.chuyen(clips, a, b)))
            }
            "timeline.source" -> {
                val n = l.args[0].toInt()
                if (n !in clips.indices) return "cảnh $n ngoài phạm vi"
                val r = env.nguonTimeline(l.args[1]); r.err?.let { return it }
                val c = clips[n]
                // An image source replaces the scene's image and drops any video. A video source
                // also resets vao to 0 and recomputes dai the same way themCanh does.
                if (r.anh) { c.put("anh", r.duong); c.remove("video"); return null }
                val chuyen = J.n(duAn, "chuyen") ?: 0.0
                c.put("video", r.duong).put("dai", maxOf(minOf(r.gio ?: 5.0, 10.0), chuyen + 0.5)).put("vao", 0.0)
                c.remove("anh")
            }
            "timeline.add" -> {
                val nguon = l.args[0]
                if (nguon.startsWith("ph:")) return "nguồn ph: (Ảnh iPhone) chưa hỗ trợ cho lệnh agent — người dùng chọn bằng tay"
                // The optional second arg has a six-character prefix before the scene number
                // (after:N). A number that fails to parse falls back to appending, and the scene
                // count is capped at 200.
                val sau = if (l.args.size == 2) l.args[1].drop(6).toIntOrNull()?.also { if (it !in clips.indices) return "after:$it ngoài phạm vi cảnh" } else null
                if (clips.size >= 200) return "đã đủ 200 cảnh"
                val r = env.nguonTimeline(nguon); r.err?.let { return it }
                themCanh(r.duong, r.anh, r.gio, sau)
            }
            "music.fade", "music.trim", "music.set" -> return apNhac(l, ds)
            "music.gain" -> duAn.put("am_vol", l.args[0].toDoubleOrNull() ?: 1.0)
            "music.volume" -> if (l.element.isEmpty()) duAn.put("am_vol", l.args[0].toDoubleOrNull() ?: 1.0) else return apNhac(l, ds)
            "subtitle.set" -> ds.forEach { if (l.args[0].isEmpty()) boKhoa(it, "phu") else dat(it, "phu", l.args[0]) }
            "timeline.delete" -> { val i = l.args[0].toInt(); duAn.put("clip", J.arr(
                (if (i in clips.indices && clips.size > 1) AgsvCanhOps.xoa(clips, i) else null)
                    ?: return "không xoá được cảnh $i")) }
            "filter.set" -> {
                // The filter id is written to every matched scene. A second arg carries a strength
                // after a three-character prefix; a strength of 0.999 or more, or no strength,
                // removes loc_do.
                val id = AgsvLenhKiem.loc[l.args[0].lowercase()] ?: return "lọc «${l.args[0]}» không có"
                ds.forEach { dat(it, "loc", id)
                    val lv = if (l.args.size == 2) l.args[1].drop(3).toDoubleOrNull() else null
                    if (lv != null) { if (lv >= 0.999) boKhoa(it, "loc_do") else datSo(it, "loc_do", lv) } else boKhoa(it, "loc_do") }
            }
            "fx.set" -> { val id = l.args[0]; val i = ds[0]
                // Touches only the first matched scene; none clears fx and fx_k. Otherwise the
                // effect must be drawable according to AgsvFx and listed in env.fx(), which is
                // null until that list has loaded.
                if (id == "none") { boKhoa(i, "fx"); boKhoa(i, "fx_k") }
                else { val fx = env.fx() ?: return "danh sách hiệu ứng hình chưa nạp xong — thử lại sau vài giây"
                    if (!AgsvFx.coFx(id)) return "hiệu ứng hình «$id» chưa vẽ được trên iPhone (không có trong bảng fx) — chọn mục khác"
                    if (id !in fx) return "hiệu ứng hình «$id» không có trên iPhone (có: ${fx.take(12).joinToString(", ")}…)"
                    dat(i, "fx", id) } }
            "bg.blur" -> ds.forEach { datSo(it, "bg_mo", l.args[0].toDoubleOrNull() ?: 0.0) }
            "transition.all" -> {
                val id = l.args[0]
                // Sets or clears the project-wide chuyen_kieu. transition.set below does the same
                // for one scene, and both validate against the transition catalog plus
                // env.chuyenBay.
                if (id == "none") datChung("") else {
                    kiemCat("chuyen", id, env.chuyenBay)?.let { return it }; datChung(id)
                }
            }
            "transition.set" -> {
                val i = ds[0]; val id = l.args[0]
                if (id == "none") boKhoa(i, "chuyen_kieu")
                else { kiemCat("chuyen", id, env.chuyenBay)?.let { return it }; dat(i, "chuyen_kieu", id) }
            }
            else -> return "verb lạ"
        }
        return null
    }

    /**
     * An empty value removes the project-wide transition type instead of storing an empty string.
     */
    private fun datChung(v: String) { if (v.isEmpty()) duAn.remove("chuyen_kieu") else duAn.put("chuyen_kieu", v) }

    // ===== nguon mota =====

    private fun tOf(m: JSONObject) = J.n(m, "t") ?: 0.0

    /**
     * nguon.mota.set/del: cac moc mo ta (theo t) cho nguon sha, luu trong duAn.nguon_mo_ta.
     * set: moc cung t thi thay, khac thi chen theo thu tu; del: xoa 1 moc (t:<giay>) hoac tat ca.
     */
    fun apMoTa(l: AgsvLenh): String? {
        // Description markers per source sha live in nguon_mo_ta[sha].mo_ta, kept sorted by t; the
        // source is checked through env.nguon first. An empty marker list removes the sha entry,
        // and an empty map removes nguon_mo_ta, so no blank keys remain. kq gets the marker count.
        val sha = l.args[0]
        env.nguon(sha, false).third?.let { return it }   // kiem nguon truoc
        val all = duAn.opt("nguon_mo_ta") as? JSONObject ?: JSONObject()
        val muc = all.opt(sha) as? JSONObject ?: JSONObject()
        val cur = AgsvItem.dsItem(muc.opt("mo_ta"))
        if (l.verb == "nguon.mota.set") {
            val moi = AgsvMoTa.parse(l.args[1]).first
            for (m in moi) {
                // The merge keeps the list ordered: the first marker with t at or after the new
                // one is replaced when equal, otherwise the new marker goes before it, and with no
                // such marker it is appended. Example: for existing t 1, 3, 5, a new t 3 replaces
                // the old one and a new t 4 gives 1, 3, 4, 5.
                val i = cur.indexOfFirst { tOf(it) >= tOf(m) }
                if (i >= 0) if (tOf(cur[i]) == tOf(m)) cur[i] = m else cur.add(i, m) else cur.add(m)
            }
            if (cur.size > 2000) return "nguon mota set: vượt 2000 mốc mỗi nguồn"
            // An optional third arg carries the step after a five-character prefix; it becomes 0
            // if not numeric.
            if (l.args.size == 3) muc.put("mo_ta_buoc", l.args[2].drop(5).toDoubleOrNull() ?: 0.0)
        } else {
            // del with t:<seconds> removes markers at exactly that t, and "all" or no second arg
            // clears them all. A time that fails to parse becomes -1.
            if (l.args.size == 2 && l.args[1] != "all") { val t = l.args[1].drop(2).toDoubleOrNull() ?: -1.0; cur.removeAll { tOf(it) == t } } else cur.clear()
        }
        if (cur.isEmpty()) all.remove(sha) else { muc.put("mo_ta", J.arr(cur)); all.put(sha, muc) }
        if (all.length() == 0) duAn.remove("nguon_mo_ta") else duAn.put("nguon_mo_ta", all)
        kq[l.id] = "${cur.size} mốc"
        return null
    }

    companion object {
        /** anchor → diem neo sat mep (0.04 / 0.5 / 0.96) */
        fun diemNeo(n: String): Pair<Double, Double> =
            (if (n in listOf("tl", "bl", "l")) 0.04 else if (n in listOf("tr", "br", "r")) 0.96 else 0.5) to
                (if (n in listOf("tl", "tr", "t")) 0.04 else if (n in listOf("bl", "br", "b")) 0.96 else 0.5)

        /**
         * Maps the anchor codes to a 3x3 grid at 0.25/0.5/0.75 across and 0.1/0.5/0.9 down, and
         * unknown codes give the centre. diemNeo instead puts edge anchors 0.04 from the border:
         * "tr" gives (0.96, 0.04).
         */
        fun tamNeo(n: String): Pair<Double, Double> = when (n) {
            "tl" -> 0.25 to 0.1; "t" -> 0.5 to 0.1; "tr" -> 0.75 to 0.1
            "l" -> 0.25 to 0.5; "c" -> 0.5 to 0.5; "r" -> 0.75 to 0.5
            "bl" -> 0.25 to 0.9; "b" -> 0.5 to 0.9; "br" -> 0.75 to 0.9
            else -> 0.5 to 0.5
        }

        /** ten canh i: ten da dat hoac "canh[i]" */
        fun tenCanh(da: JSONObject, i: Int): String {
            // Falls back to "canh[i]", which chiSo accepts as a scene reference, including for an
            // index out of range.
            val cs = AgsvItem.dsClip(da)
            return if (i in cs.indices && AgsvItem.s(cs[i], "ten").isNotEmpty()) AgsvItem.s(cs[i], "ten") else "canh[$i]"
        }

        /** map id item -> ten; item chua dat ten nhan ten mac dinh <loai>_<k> (vd chu_3) */
        fun tenDay(da: JSONObject): Map<String, String> {
            // Explicit item names win, and scene names are reserved too. Each unnamed item then
            // gets <loai>_<k> with the smallest unused k, using "pt" when loai is empty. Example:
            // a chu named chu_1, an unnamed chu and an unnamed hinh give chu_2 and hinh_1.
            // Defaults follow project order, so removing an item can renumber later ones until
            // ghiTenMoi stores their names.
            val its = AgsvItem.tatCa(da); val out = LinkedHashMap<String, String>()
            val dung = HashSet<String>()
            for (x in its) { val t = AgsvItem.s(x, "ten"); if (t.isNotEmpty()) { out[AgsvItem.s(x, "id")] = t; dung.add(t) } }
            // ten canh cung chiem khong gian ten
            for (c in AgsvItem.dsClip(da)) { val t = AgsvItem.s(c, "ten"); if (t.isNotEmpty()) dung.add(t) }
            for (x in its) {
                val id = AgsvItem.s(x, "id")
                if (out.containsKey(id)) continue
                val loai = AgsvItem.s(x, "loai").ifEmpty { "pt" }
                var k = 1
                while ("${loai}_$k" in dung) k++
                out[id] = "${loai}_$k"; dung.add("${loai}_$k")
            }
            return out
        }
    }
}
