package com.selvalio.ags.ui.view

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.selvalio.ags.util.str
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic của jsonf: dựng field từ spec, show_if, giá trị lưu/nháp,
 * code5/older/dataForSave/firstMissing/effectiveSend, normalize/annotate label.
 */
object JsonfLogic {
    const val MIN_HOST = "0.9.570"
    const val OTHER = "__khac__"

    // ---- render label ----
    private val IMG = Regex("""!\[([^\]]*)\]\([^)]*\)""")
    private val HEAD = Regex("""^#{1,6}\s+""")
    private val BULLET = Regex("""^[-*+]\s+""")
    private val TOKEN = Regex("""\*\*(.+?)\*\*|\*(?!\s)(.+?)(?<!\s)\*|`([^`]+)`|\[([^\]]+)\]\([^)]*\)""")

    fun parseGallery(o: JSONObject): GalleryOpt {
        val label = o.str("label")
        val v = anyToStr(if (o.has("value")) o.get("value") else null)
        return GalleryOpt(
            label,
            if (v.isEmpty()) label else v,
            o.str("image"),
            o.str("video").takeIf { it.isNotEmpty() },
            o.optBoolean("suggest", false),
        )
    }

    /** Giá trị JSON primitive -> String; Double nguyên ra "1", không "1.0". */
    private fun anyToStr(v: Any?): String = when {
        v == null || v == JSONObject.NULL -> ""
        // 2.0 gives "2" and 2.5 gives "2.5".
        v is Double -> if (v == floor(v)) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    /** Dựng FormField từ mảng "fields" của JSON form spec. */
    fun parseFields(spec: JSONObject): List<FormField> {
        // optJSONObject(i) trả null cho phần tử không phải object -> bỏ qua phần tử đó.
        val arr = spec.optJSONArray("fields") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val raw = arr.optJSONObject(i) ?: continue
                // Entries without a name, or with a null name, are skipped.
                if (!raw.has("name") || raw.isNull("name")) continue
            val o = raw
            val name = o.getString("name")
            val type = o.str("type").ifEmpty { "text" }
            val arrs = o.optJSONArray("options") ?: JSONArray()
            // src = options JSON gốc; gallery lấy tối đa 50 mục.
            val src = (0 until arrs.length()).mapNotNull { arrs.optJSONObject(it) }
            val gal = if (type == "gallery") src.take(50).map { parseGallery(it) } else emptyList()
            add(FormField(
                name = name, type = type,
                label = when {
                    // An explicit label wins even when empty; view-only types default to no label,
                    // others to the name.
                    o.has("label") && !o.isNull("label") -> o.optString("label")
                    FormHtml.isViewOnly(type) -> ""
                    else -> name
                },
                required = o.optBoolean("required", false),
                suggestText = o.str("suggest_text").takeIf { it.isNotEmpty() },
                options = if (type == "gallery") gal.map { FormOpt(it.value, it.suggest) }
                          else src.map { FormOpt(it.str("label"), it.optBoolean("suggest", false)) },
                saved = if (o.has("value") && !o.isNull("value")) o.get("value") else null,
                kind = o.str("kind").takeIf { it.isNotEmpty() },
                src = o.str("src").takeIf { it.isNotEmpty() },
                caption = o.str("caption").takeIf { it.isNotEmpty() },
                showIf = o.optJSONObject("show_if"),
                chon = o.str("chon").ifEmpty { "radio" },
                layout = o.str("layout").ifEmpty { "grid" },
                // Số cột mặc định 3, clamp vào [1,6].
                cols = (if (o.has("cols")) o.optInt("cols", 3) else 3).coerceIn(1, 6),
                gallery = gal,
                // html: nội dung text + html
                htmlText = if (type == "html") FormHtml.displayText(
                    if (o.has("text") && !o.isNull("text")) o.get("text") else null) else "",
                rawHtml = if (type == "html") o.str("html") else "",
            ))
            }
        }
    }

    /** So key value: String theo nguyên văn; Boolean ra "true"/"false"; Number
     *  qua [anyToStr] (Number nguyên -> "1", không "1.0" như toString). */
    fun cmpKey(x: Any?): String = when (x) {
        is String -> x
        is Boolean -> if (x) "true" else "false"
        is Number -> anyToStr(x)
        else -> x.toString()
    }

    /** Khớp show_if: true nếu một giá trị (phần tử của List hoặc chính scalar) trùng
     *  eq, hoặc trùng một phần tử của in. List rỗng luôn false. */
    fun matches(c: JSONObject, v: Any?): Boolean {
        if (v == null) return false
        // Values are compared as strings, so a list matches if any element matches, and 1, 1.0 and
        // "1" all give the key "1".
        val vi: Set<String> = if (v is List<*>) v.map({ cmpKey(it) }).toSet() else setOf(cmpKey(v))
        // When "eq" is present it alone decides and "in" is ignored.
        if (c.has("eq")) return cmpKey(c.get("eq")) in vi
        val inArr = c.optJSONArray("in") ?: return false
        for (i in 0 until inArr.length()) {
            if (cmpKey(inArr.get(i)) in vi) return true
        }
        return false
    }

    /** Field nguồn của show_if chỉ có hiệu lực khi đứng TRƯỚC field đích. Đích ẩn cả
     *  khi nguồn bị ẩn, nên ẩn truyền theo chuỗi. */
    fun visibleNames(fields: List<FormField>, values: Map<String, Any?>): Set<String> {
        val vis = HashSet<String>()
        val seen = HashSet<String>()
        for (f in fields) {
            val c = f.showIf
            val src = c?.str("field")
            when {
                // A source field that is missing, named after this field, or not yet seen puts no
                // condition on it, so the field is always visible.
                c == null || src.isNullOrEmpty() || src !in seen -> vis.add(f.name)
                // The target is shown only when its source is itself visible and matches, so
                // hiding passes down a chain of show_if fields.
                src in vis && matches(c, values[src]) -> vis.add(f.name)
            }
            seen.add(f.name)
        }
        return vis
    }

    /** Lựa chọn mặc định từ gợi ý: multi lấy hết, không thì lấy gợi ý đầu. */
    fun suggestedPick(f: FormField): Set<String> =
        (if (f.multi) f.suggestions else f.suggestions.take(1)).toSet()

    /** Tự điền gợi ý CHỈ khi [saved] còn trống: null, chuỗi rỗng, List/JSONArray rỗng.
     *  Flag và media không tự điền. */
    fun autoFills(f: FormField, saved: Any?, system: Boolean): Boolean {
        if (system || f.isFlag || f.isMedia || f.suggestions.isEmpty()) return false
        return when (saved) {
            is String -> saved.isEmpty()
            is List<*> -> saved.isEmpty()
            is JSONArray -> saved.length() == 0
            null -> true
            else -> false
        }
    }

    /** Giá trị nháp thô -> null, List (từ JSONArray), primitive giữ nguyên, còn lại ra chuỗi. */
    fun coerceDraftValue(raw: Any?): Any? = when {
        raw == null || raw == JSONObject.NULL -> null
        raw is JSONArray -> (0 until raw.length()).map { raw.get(it) }
        raw is Boolean || raw is Number || raw is String -> raw
        else -> raw.toString()
    }

    fun mergeDraftOnto(onto: MutableMap<String, Any?>, draft: JSONObject?): MutableMap<String, Any?> {
        if (draft == null) return onto
        for (k in draft.keys()) {
            // Null draft entries are skipped, so they never clear a value already in onto; onto is
            // changed in place and returned.
            if (!draft.isNull(k)) onto[k] = coerceDraftValue(draft.get(k))
        }
        return onto
    }

    /** Giữ chữ số, lấy tối đa 5. */
    fun code5(s: String): String = s.filter { it in '0'..'9' }.take(5)

    /** So phiên bản dạng "a.b.c"; phần thiếu hoặc không phải số tính là 0. */
    fun older(a: String, than: String): Boolean {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = than.split(".").map { it.toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.0" and "1.0.0" are equal, and parts compare as numbers:
        // "0.9.570" is not older than "0.9.6".
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { 0 }
            val q = y.getOrElse(i) { 0 }
            if (p != q) return p < q
        }
        return false
    }

    fun values(
        fields: List<FormField>,
        text: Map<String, String>,
        picked: Map<String, Set<String>>,
        otherText: Map<String, String>,
        flags: Map<String, Boolean>,
        system: Boolean,
    ): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for (f in fields) {
            // Hidden and media fields never get an entry.
            if (f.type == "hidden" || f.isMedia) continue
            when {
                // An unset flag is stored as false, never null.
                f.isFlag -> out[f.name] = flags[f.name] ?: false
                f.isChoice -> {
                    val optLabels = f.options.map { it.label }
                    // The OTHER pick is replaced by its free text, and empty results are dropped,
                    // so an unfilled OTHER adds nothing.
                    val vals = (picked[f.name] ?: emptySet())
                        .map { if (it == OTHER) otherText[f.name] ?: "" else it }
                        .filter { it.isNotEmpty() }
                    // Theo thứ tự options; giá trị ngoài options đứng cuối.
                    val ordered = optLabels.filter { it in vals } + vals.filter { it !in optLabels }
                    // A multi field gives a list; a single field gives the first value or "" when
                    // none.
                    out[f.name] = if (f.multi) ordered else ordered.firstOrNull() ?: ""
                }
                else -> out[f.name] = text[f.name] ?: ""
            }
        }
        // In system mode the reject flag forces "ma" to empty, whatever was typed.
        if (system && flags["tu_choi"] == true) out["ma"] = ""
        return out
    }

    /** Giữ mọi key, field không hiển thị lưu null. */
    fun dataForSave(fields: List<FormField>, values: Map<String, Any?>): Map<String, Any?> {
        val vis = visibleNames(fields, values)
        // Keys with no matching field are never visible, so they are kept but saved as null.
        return values.mapValues { (k, v) -> if (k in vis) v else null }
    }

    /**
     * In system mode "ma" is never reported here because its length is checked by systemSaveError.
     */
    fun firstMissing(
        fields: List<FormField>,
        data: Map<String, Any?>,
        vis: Set<String>,
        system: Boolean,
    ): FormField? = fields.firstOrNull { field ->
        field.required && field.type != "hidden" && !field.isFlag && !field.isMedia &&
            field.name in vis && !(system && field.name == "ma") &&
            when (val v = data[field.name]) {
                null -> true
                is String -> v.isEmpty()
                is List<*> -> v.isEmpty()
                else -> false
            }
    }

    /**
     * Only system mode can fail here; ticking the reject flag waives the 5-digit rule for "ma".
     */
    fun systemSaveError(system: Boolean, flags: Map<String, Boolean>, ma: String): String? =
        if (system && flags["tu_choi"] != true && ma.length != 5)
            "Nh\u1eadp \u0111\u1ee7 5 s\u1ed1 c\u1ee7a m\u00e3 gh\u00e9p n\u1ed1i, ho\u1eb7c t\u00edch T\u1eeb ch\u1ed1i."
        else null

    /**
     * System mode never sends.
     */
    fun effectiveSend(send: Boolean, system: Boolean): Boolean = send && !system

    fun sendText(path: String): String = "Tao v\u1eeba m\u1edbi update form $path \u0111\u1ecdc nh\u00e9"

    /**
     * Drafts are saved only after fields load, and never in system mode.
     */
    fun shouldSaveDraft(fieldsLoaded: Boolean, system: Boolean): Boolean = fieldsLoaded && !system

    /**
     * Five items give "a, b, c và 2 mục nữa".
     */
    fun suggestShown(s: List<String>): String =
        if (s.size > 3) s.take(3).joinToString(", ") + " v\u00e0 " + (s.size - 3) + " m\u1ee5c n\u1eefa"
        else s.joinToString(", ")

    /** Markdown -> dạng label: khối ``` thành inline code, heading thành đậm,
     *  bullet thành "•", ảnh thành alt text. */
    fun normalizeLabel(s: String): String {
        var code = false
        val out = ArrayList<String>()
        for (raw in s.split("\n")) {
            var l = raw
            // Each fence line toggles code mode; an unclosed fence makes every later line code.
            if (l.trim().startsWith("```")) {
                code = !code
                continue
            }
            if (code) {
                // Lines that already hold a backtick are left as is, so the added backticks cannot
                // pair with them.
                out.add(if (l.isNotEmpty() && !l.contains("`")) "`$l`" else l)
                continue
            }
            val h = HEAD.find(l)
            if (h != null) {
                val t = l.substring(h.range.last + 1).trim()
                // A heading with no text, such as "## ", becomes an empty line.
                l = if (t.isEmpty()) "" else "**$t**"
            } else {
                val b = BULLET.find(l)
                if (b != null) l = "\u2022 " + l.substring(b.range.last + 1)
            }
            // An image becomes its alt text, so "![logo](a.png)" gives "logo".
            out.add(IMG.replace(l, "\$1"))
        }
        return out.joinToString("\n")
    }

    fun labelPlain(s: String): String = annotateLabel(s).text

    fun annotateLabel(s: String): AnnotatedString {
        val builder = AnnotatedString.Builder()
        val text = normalizeLabel(s)
        var i = 0
        // The bold alternative comes before italic in TOKEN, so "**x**" is bold, not nested
        // italics; i tracks the end of the last match.
        for (m in TOKEN.findAll(text)) {
            builder.append(text.substring(i, m.range.first))
            i = m.range.last + 1
            val g = m.groups
            when {
                g[1] != null -> {
                    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    builder.append(g[1]!!.value)
                    builder.pop()
                }
                g[2] != null -> {
                    builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    builder.append(g[2]!!.value)
                    builder.pop()
                }
                g[3] != null -> {
                    builder.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace))
                    builder.append(g[3]!!.value)
                    builder.pop()
                }
                else -> {
                    builder.pushStyle(SpanStyle(textDecoration = TextDecoration.Underline))
                    builder.append(g[4]!!.value)
                    builder.pop()
                }
            }
        }
        builder.append(text.substring(i))
        return builder.toAnnotatedString()
    }

}
