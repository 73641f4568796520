package com.selvalio.ags.ui.chat

import com.selvalio.ags.util.str
import java.util.UUID
import kotlin.math.floor
import org.json.JSONObject

object MemTree {
    /** id dạng SỐ hay CHUỖI — trả về chuỗi, không phân biệt. */
    fun flexId(o: JSONObject, k: String): String? {
        if (!o.has(k) || o.isNull(k)) return null
        val v = o.get(k)
        return when (v) {
            is String -> v
            is Int, is Long -> v.toString()
            is Number -> { val d = v.toDouble(); if (d == floor(d) && !d.isInfinite()) d.toLong().toString() else v.toString() }
            else -> v.toString()
        }
    }

    fun parseTopic(o: JSONObject): MemTopic {
        val p = flexId(o, "parent_id")
        val sk = if (o.has("sys_kind") && !o.isNull("sys_kind")) o.optInt("sys_kind") else null
        return MemTopic(
            id = flexId(o, "id") ?: "",
            parentId = p?.takeIf { it.isNotEmpty() && it != "0" },
            name = if (o.has("name") && !o.isNull("name")) o.optString("name") else "(không tên)",
            description = o.str("description").ifEmpty { null },
            sort = if (o.has("sort") && !o.isNull("sort")) o.optInt("sort") else null,
            snap = o.str("snap").ifEmpty { null },
            snapOff = if (o.has("snap_off") && !o.isNull("snap_off")) o.optBoolean("snap_off") else null,
            sysKind = sk,
            isSystem = if (o.has("is_system") && !o.isNull("is_system")) o.optBoolean("is_system") else ((sk ?: 0) > 0),
        )
    }

    fun parseEntry(o: JSONObject): MemEntry = MemEntry(
        id = flexId(o, "id") ?: UUID.randomUUID().toString(),
        prompt = o.str("prompt").ifEmpty { null },
        answer = o.str("answer").ifEmpty { null },
        created = if (o.has("created") && !o.isNull("created")) o.optDouble("created") else null,
    )

    fun parseHit(o: JSONObject): MemHit = MemHit(
        nguon = o.str("nguon").ifEmpty { null },
        topic = o.str("topic").ifEmpty { null },
        doan = o.str("doan").ifEmpty { null },
        entryId = flexId(o, "entry_id"),
        topicId = flexId(o, "topic_id"),
    )

    /** Con trực tiếp của [parent] (null = gốc), sắp theo sort rồi tên. */
    fun children(topics: List<MemTopic>, parent: String?): List<MemTopic> {
        // A parent id not found among the topics counts as root, so orphans show at the top level
        // instead of vanishing.
        val ids = topics.map { it.id }.toSet()      // mỏ neo do CÂY quyết, neo không dò được coi là gốc
        return topics
            .filter { it.parentId?.takeIf { p -> p.isNotEmpty() }?.takeIf { p -> p in ids } == parent }
            .sortedWith(compareBy({ it.sort ?: 0 }, { it.name }))
    }

    /** Mọi hậu duệ — từ chối lồng vòng. */
    fun descendants(topics: List<MemTopic>, id: String): Set<String> {
        val out = HashSet<String>(); val stack = ArrayDeque(listOf(id))
        while (stack.isNotEmpty()) {
            val cur = stack.removeLast()
            // Skipping ids already in out stops a cycle from looping forever. The start id itself
            // can end up in the result if a cycle leads back to it.
            for (c in topics.filter { it.parentId == cur && it.id !in out }) { out.add(c.id); stack.add(c.id) }
        }
        return out
    }

    fun isUnder(topics: List<MemTopic>, ancestor: String, id: String): Boolean =
        id == ancestor || id in descendants(topics, ancestor)

    /**
     * Đường tới nhánh: "#10 (AGSMem -> gốc -> con)".
     * Trỏ theo id sẽ tới đúng nhánh, không phải một cái tên có thể trùng.
     */
    fun copyPath(topics: List<MemTopic>, t: MemTopic): String {
        val names = ArrayList<String?>(); var cur: MemTopic? = t
        // Caps the walk at 50 levels, so a cycle yields repeated names instead of hanging.
        var guard = 0                                // chặn vòng lặp khi cây lồng vòng
        while (cur != null && guard < 50) {
            names.add(0, cur.name); cur = cur.parentId?.let { p -> topics.firstOrNull { it.id == p } }; guard++
        }
        val path = (listOf("AGSMem") + names).joinToString(" -> ")
        return if (t.id.isEmpty()) path else "#${t.id} ($path)"
    }

    // --- Sửa cây -----------------------

    fun rawId(t: JSONObject): String = flexId(t, "id") ?: ""
    /** parent mặc định "0" nếu vắng hoặc rỗng. */
    fun rawParent(t: JSONObject): String = (flexId(t, "parent_id") ?: "0").ifEmpty { "0" }

    /** Hậu duệ của `root`, tính từ chính danh sách. */
    fun subtreeIds(list: List<JSONObject>, root: String): Set<String> {
        val gone = hashSetOf(root); var grew = true
        while (grew) { grew = false
            // Repeats whole passes until nothing new is added, so children listed before their
            // parent are still caught. The result includes root itself.
            for (t in list) if (rawId(t) !in gone && rawParent(t) in gone) { gone.add(rawId(t)); grew = true }
        }
        return gone
    }

    /** sort = lớn nhất trong cùng cha + 1. */
    fun addChild(list: MutableList<JSONObject>, parent: String?, name: String) {
        val par = parent ?: "0"
        // Siblings without a sort are ignored. Sorts 2 and 5 give 6, and no sorted sibling gives
        // 1.
        val sort = list.filter { rawParent(it) == par }
            .mapNotNull { if (it.has("sort") && !it.isNull("sort")) it.optInt("sort") else null }
            .maxOrNull()?.plus(1) ?: 1
        // A parent id that is not numeric becomes 0, which places the child at root.
        list += JSONObject().put("id", 0).put("parent_id", par.toIntOrNull() ?: 0)
            .put("name", name).put("sort", sort)
    }

    /** Chỉ ĐÚNG các trường được gửi; key vắng = không đụng, null = để trống. */
    fun update(list: List<JSONObject>, id: String, fields: Map<String, Any?>) {
        val t = list.firstOrNull { rawId(it) == id } ?: throw MemEditError("Nhánh không còn trên cây")
        // A null is stored as JSONObject.NULL because put(k, null) would remove the key, and a
        // cleared field must still be sent.
        for ((k, v) in fields) t.put(k, v ?: JSONObject.NULL)
    }

    /** Xoá CẢ hậu duệ. */
    fun hardDelete(list: MutableList<JSONObject>, id: String) {
        val gone = subtreeIds(list, id); list.removeAll { rawId(it) in gone }
    }

    fun reparent(list: List<JSONObject>, id: String, parent: String) {
        val t = list.firstOrNull { rawId(it) == id } ?: throw MemEditError("Nhánh không còn trên cây")
        t.put("parent_id", parent.toIntOrNull() ?: 0)
    }

    /** Chuyển các con sang đích rồi BỎ nguồn. */
    fun merge(list: MutableList<JSONObject>, id: String, dest: String) {
        // Children move before the source is removed, so none of them are dropped with it.
        for (t in list.filter { rawParent(it) == id }) t.put("parent_id", dest.toIntOrNull() ?: 0)
        list.removeAll { rawId(it) == id }
    }

    /** Đổi `/api/app/agsmem/...` thành `api/cloud/agsmem/...`. null = từ chối. */
    fun hostPath(path: String): String? =
        if (path.startsWith("/api/app/agsmem/")) "api/cloud/agsmem/" + path.removePrefix("/api/app/agsmem/") else null
}
