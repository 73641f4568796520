/*
 * Turns a JSON gear payload into an immutable snapshot and derives display text from it. The
 * snapshot holds the selected id and item list for each AgsGearKhoa key, a task list and an
 * optional last result. parseRaw in the companion builds it and returns null when the text is not
 * a JSON object or co_gear is not true. doiMuc and thanhMuon return changed copies, while giaTri,
 * getTasksXep and ViecTask.soLieu only read the snapshot to produce labels and ordering.
 */
package com.selvalio.ags.chat

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Gear state parsed from a raw JSON payload: current ids, item lists, tasks and the last result. */
data class AgsMamxGear(
    val dangDung: Map<AgsGearKhoa, String>,
    val ds: Map<AgsGearKhoa, List<Muc>>,
    val ghimModel: Boolean,
    val taskDang: Int?,
    val tasks: List<ViecTask>,
    val ketQua: KetQua? = null,
    val muon: Boolean = false,
) {
    /**
     * One selectable item; parseMuc sets ten to the id when the payload gives no name.
     */
    data class Muc(
        val id: String,
        val ten: String,
        val moTa: String = "",
        val frames: List<String> = emptyList(),
        val mau: Map<String, String> = emptyMap(),
    )

    /**
     * token stays null when the task object has no "token" key, so soLieu then shows no count.
     */
    data class ViecTask(
        val id: Int,
        val ten: String,
        val luot: Int,
        val dong: Boolean,
        val token: Int? = null,
        val dungLuc: String = "",
    ) {
        /** Token count and time elapsed since dungLuc, joined with " · ". */
        fun soLieu(bayGio: Long = System.currentTimeMillis()): String {
            val ra = mutableListOf<String>()
            // Counts of 1000 or more are rounded to thousands: 1500 becomes 1.5, rounds to 2 and
            // shows "2k", while 1499 shows "1k".
            token?.let { ra += if (it < 1000) "$it" else "${Math.round(it / 1000.0)}k" }
            // An empty or unparseable dungLuc adds no time part, so the result may be only the
            // token count or an empty string.
            runCatching { Instant.parse(dungLuc).toEpochMilli() }.getOrNull()?.let { luc ->
                val ph = maxOf(0L, bayGio - luc) / 60000
                ra += when {
                    ph < 1 -> "vừa xong"
                    ph < 60 -> "${ph} phút"
                    ph < 1440 -> "${ph / 60} giờ"
                    else -> "${ph / 1440} ngày"
                }
            }
            return ra.joinToString(" · ")
        }
    }

    data class KetQua(val ok: Boolean, val chu: String, val n: Int)

    /** Current task first, then newest dungLuc, then highest id. */
    fun getTasksXep(): List<ViecTask> = tasks.sortedWith(
        compareByDescending<ViecTask> { it.id == taskDang }.thenByDescending { it.dungLuc }.thenByDescending { it.id },
    )

    /** Sets an item id; choosing a model pins it, choosing a playlist unpins it. */
    fun doiMuc(k: AgsGearKhoa, v: String): AgsMamxGear = copy(
        dangDung = dangDung + (k to v),
        ghimModel = when (k) {
            AgsGearKhoa.MODEL -> true
            AgsGearKhoa.PLAYLIST -> false
            else -> ghimModel
        },
    )

    /** Pending state that keeps only the item lists; unset values then show as "…". */
    fun thanhMuon(): AgsMamxGear = copy(
        dangDung = emptyMap(),
        ghimModel = false,
        taskDang = null,
        tasks = emptyList(),
        ketQua = null,
        muon = true,
    )

    /** Display label for a key: item name, else its id; playlist adds "Không dùng" and the pinned-model note. */
    fun giaTri(k: AgsGearKhoa): String {
        val id = dangDung[k].orEmpty()
        if (muon && id.isEmpty()) return "…"
        // Falls back to the raw id when the key has no list or no item in it matches.
        var v = ds[k]?.let { list -> list.firstOrNull { m -> m.id == id }?.ten ?: id } ?: id
        if (k == AgsGearKhoa.PLAYLIST) {
            if (v.isEmpty()) v = "Không dùng"
            if (ghimModel) v += " — đã ghim model"
        }
        // An empty label becomes "mặc định". Playlist never reaches this, so an unset playlist
        // with a pinned model reads "Không dùng — đã ghim model".
        return v.ifEmpty { "mặc định" }
    }

    companion object {
        fun parseRaw(raw: String?): AgsMamxGear? {
            // A null raw becomes "", which JSONObject rejects, so null input returns null.
            val j = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return null
            if (!j.optBoolean("co_gear", false)) return null
            val dangDung = mutableMapOf<AgsGearKhoa, String>()
            val ds = mutableMapOf<AgsGearKhoa, List<Muc>>()
            AgsGearKhoa.values().forEach { k ->
                dangDung[k] = j.optJSONObject(k.key)?.optString("id").orEmpty()
                val a = j.optJSONObject(k.key)?.optJSONArray("ds")
                // Entries that parseMuc rejects are dropped, so list positions may not match the
                // JSON array.
                ds[k] = (0 until (a?.length() ?: 0)).mapNotNull { parseMuc(a?.opt(it)) }
            }
            val t = j.optJSONObject("task")
            val ta = t?.optJSONArray("ds")
            val model = j.optJSONObject("model")
            // The pin flag comes only from the "model" object and defaults to false when that
            // object is missing.
            val ghimModel = model?.optBoolean("ghim", false) ?: false
            val tasks = (0 until (ta?.length() ?: 0)).mapNotNull {
                val o = ta?.optJSONObject(it)
                // Task entries that are not objects or have no "id" are skipped.
                if (o?.has("id") == true) ViecTask(
                    id = o.optInt("id"),
                    ten = o.optString("ten"),
                    luot = o.optInt("luot"),
                    dong = o.optBoolean("dong"),
                    token = if (o.has("token")) o.optInt("token") else null,
                    dungLuc = o.optString("dung_luc"),
                ) else null
            }
            // Last task result: kq{ ok, chu, n }.
            val kq = t?.optJSONObject("kq")
            val qua = if (t != null && kq != null) KetQua(kq.optBoolean("ok"), kq.optString("chu"), kq.optInt("n")) else null
            // org.json isNull is true for both an explicit null and a missing "dang", so either
            // case leaves no current task.
            return AgsMamxGear(dangDung, ds, ghimModel, if (t?.isNull("dang") == true) null else t?.optInt("dang"), tasks, qua)
        }

        // Accepts either a plain id string or an object {id, ten, mo_ta, frames, mau}.
        private fun parseMuc(x: Any?): Muc? = when (x) {
            is String -> Muc(x, x)
            is JSONObject -> {
                val id = x.optString("id")
                // An object item without a non-empty id is rejected.
                if (id.isEmpty()) null else {
                    val f = x.optJSONArray("frames")
                    val mauO = x.optJSONObject("mau")
                    // Every key of "mau" is kept, with its value read as a string.
                    val mau = mauO?.keys()?.asSequence()?.associateWith { mauO.optString(it) } ?: emptyMap()
                    Muc(
                        id = id,
                        ten = x.optString("ten").ifEmpty { id },
                        moTa = x.optString("mo_ta"),
                        frames = (0 until (f?.length() ?: 0)).map { f?.optString(it).orEmpty() },
                        mau = mau,
                    )
                }
            }
            else -> null
        }
    }
}
