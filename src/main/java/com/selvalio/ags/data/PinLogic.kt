package com.selvalio.ags.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic GHIM THUẦN, tách khỏi Android + I/O: TRẦN 20, đọc/ghi `modules.__pin.conv`, gom cuộc
 * ghim theo catalog, xếp dòng, và đọc–vá–ghi blob settings. `suaSettings` nhận lambda cho phần I/O.
 */
object PinLogic {
    /** Trần cứng số cuộc ghim. */
    const val MAX = 20

    /** Số vòng thử khi 409 (máy khác giành ghi). */
    const val SO_LAN_THU = 3

    /** Số nguyên từ một key — nhận cả số lẫn chuỗi số; thiếu/null/khác kiểu → null. */
    private fun JSONObject.optIntOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // A number is truncated to Int, so 3.9 gives 3. A numeric string is parsed, and anything
        // else gives null.
        return when (val v = opt(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }

    /** Chuỗi từ một key — thiếu, null hoặc rỗng → null. */
    private fun JSONObject.optNonNullString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // An empty string is treated the same as a missing key.
        return optString(key, "").takeIf { it.isNotEmpty() }
    }

    /**
     * Đọc TẬP id đã ghim từ `modules.__pin.conv`. Phải là boolean `true` — một giá trị khác
     * (số, hay chuỗi `"true"`) không được biến thành ghim.
     */
    fun ids(modules: JSONObject?): Set<Int> {
        val conv = modules?.optJSONObject("__pin")?.optJSONObject("conv") ?: return emptySet()
        val out = linkedSetOf<Int>()
        for (k in conv.keys()) {
            // opt returns the raw value, and only a Boolean true equals true.
            if (conv.opt(k) != true) continue      // CHỈ boolean true mới ghim — chuỗi "true"/số khác: bỏ qua
            k.toIntOrNull()?.let { out.add(it) }   // khoá không phải số → bỏ qua
        }
        return out
    }

    /** Đặt hoặc bỏ ghim một cuộc TRONG bản `modules` — mọi key khác giữ nguyên. */
    fun set(modules: JSONObject, conv: Int, on: Boolean) {
        // A missing "__pin" or "conv" object is created and attached, so the write lands inside
        // modules.
        val pin = modules.optJSONObject("__pin") ?: JSONObject().also { modules.put("__pin", it) }
        val map = pin.optJSONObject("conv") ?: JSONObject().also { pin.put("conv", it) }
        // Unpinning removes the key instead of storing false.
        if (on) map.put(conv.toString(), true) else map.remove(conv.toString())
    }

    /** Đã chạm trần? Có [alive] thì chỉ đếm các cuộc ghim còn sống. */
    fun full(pinned: Set<Int>, alive: Set<Int>?): Boolean {
        // Fewer than MAX pins can never be full, whatever alive holds.
        if (pinned.size < MAX) return false
        if (alive == null) return true
        // Pins whose id is not in alive do not count. For example, 22 pinned with 3 not alive
        // counts 19, which is not full.
        return (pinned intersect alive).size >= MAX
    }

    /** Migrate nấc ghim CŨ — GIỮ phần số cuối SAU `#`. */
    fun migrateIDs(old: Collection<String>, catalog: Set<Int>): Set<Int> {
        val out = linkedSetOf<Int>()
        for (k in old) {
            // The last '#' is used, so "a#b#17" gives 17. A key with no '#' is skipped.
            val hash = k.lastIndexOf('#')
            if (hash < 0) continue
            val n = k.substring(hash + 1).toIntOrNull() ?: continue
            if (n in catalog) out.add(n)           // chỉ giữ cái CÒN trong catalog; còn lại coi như chết
        }
        return out
    }

    /** Một dòng catalog cùng thiết bị và phạm vi agent/dự án của nó. */
    data class CatalogConv(
        val id: Int,
        val deviceId: String,
        val deviceName: String,
        val projectId: Int?,
        val projectName: String?,
        val agentId: String?,
        val title: String?,
    )

    /** Các dòng catalog khớp TẬP ghim [ids]; bỏ dòng không có thiết bị. */
    fun catalogConvs(j: JSONObject, ids: Set<Int>): List<CatalogConv> {
        if (ids.isEmpty()) return emptyList()
        val sections = j.optJSONArray("sections") ?: return emptyList()
        val seen = hashSetOf<Int>()                // mỗi id một dòng thôi
        val out = arrayListOf<CatalogConv>()
        for (si in 0 until sections.length()) {
            val s = sections.optJSONObject(si) ?: continue
            val secDev = s.optNonNullString("device_id").orEmpty()
            // The section's device_name is used, then name, else empty. An empty name later falls
            // back to the device id.
            val secName = s.optNonNullString("device_name") ?: s.optNonNullString("name").orEmpty()
            val convs = s.optJSONArray("conversations") ?: continue
            for (ci in 0 until convs.length()) {
                val c = convs.optJSONObject(ci) ?: continue
                val id = c.optIntOrNull("id") ?: continue
                if (id in ids && id !in seen) {
                    val dev = c.optNonNullString("device_id") ?: secDev
                    // The id is not marked seen here, so a later occurrence that has a device can
                    // still produce the row.
                    if (dev.isEmpty()) continue
                    seen.add(id)
                    out.add(CatalogConv(id, dev, secName.ifEmpty { dev },
                        c.optIntOrNull("project_id"), c.optNonNullString("project_name"),
                        c.optNonNullString("agent_id"), c.optNonNullString("title")))
                }
            }
        }
        return out
    }

    /** device_id CATALOG của từng cuộc catalog còn thấy (lần xuất hiện đầu tiên thắng). */
    fun catalogDevices(j: JSONObject): Map<Int, String> {
        val sections = j.optJSONArray("sections") ?: return emptyMap()
        val out = linkedMapOf<Int, String>()
        for (si in 0 until sections.length()) {
            val s = sections.optJSONObject(si) ?: continue
            val secDev = s.optNonNullString("device_id").orEmpty()
            val convs = s.optJSONArray("conversations") ?: continue
            for (ci in 0 until convs.length()) {
                val c = convs.optJSONObject(ci) ?: continue
                val id = c.optIntOrNull("id") ?: continue
                // An earlier occurrence with no device did not claim the id, so a later one can
                // fill it.
                if (id in out) continue
                val dev = c.optNonNullString("device_id") ?: secDev
                if (dev.isNotEmpty()) out[id] = dev
            }
        }
        return out
    }

    /** Tập id CATALOG gần nhất. */
    fun catalogIDs(j: JSONObject): Set<Int> {
        val sections = j.optJSONArray("sections") ?: return emptySet()
        val out = linkedSetOf<Int>()
        for (si in 0 until sections.length()) {
            val s = sections.optJSONObject(si) ?: continue
            val convs = s.optJSONArray("conversations") ?: continue
            for (ci in 0 until convs.length()) {
                val c = convs.optJSONObject(ci) ?: continue
                // An entry without a readable id is skipped.
                out.add(c.optIntOrNull("id") ?: continue)
            }
        }
        return out
    }

    /**
     * Dòng có được tick ghim không. Không có catalog hoặc catalog thiếu entry → tick theo tập ghim.
     * Catalog có entry → chỉ tick khi dòng ở CÙNG thiết bị; thiết bị của dòng chưa biết →
     * theo [unknownMachinePinned].
     */
    fun rowPinned(
        convId: Int, machine: String?, pinned: Set<Int>,
        catalog: Map<Int, String>?,
        unknownMachinePinned: Boolean = false,
    ): Boolean {
        if (convId !in pinned) return false
        // If there is no catalog, or the catalog has no entry for this id, the pin set alone
        // decides.
        val known = catalog?.get(convId) ?: return true
        if (machine == null) return unknownMachinePinned
        return machine == known
    }

    /**
     * Xếp dòng: ghim lên đầu. [extras] (ghim ở NGOÀI [items]) được chèn NGAY SAU cụm ghim,
     * trước các dòng không ghim.
     */
    fun <T, K> order(items: List<T>, extras: List<T>, id: (T) -> K, pinned: (T) -> Boolean): List<T> {
        // Extras that are already in items, or not pinned, are dropped. For example, pinned items
        // [1,2] with 3 unpinned and extras [2,5] gives [1,2,5,3].
        val have = items.mapTo(HashSet(), id)
        return items.filter(pinned) + extras.filter { pinned(it) && id(it) !in have } +
            items.filter { !pinned(it) }
    }

    /** Các id đã ghim nhưng chưa có dòng ghim nào hiện ra. */
    fun missing(pinned: Set<Int>, pinnedRows: Collection<Int>): Set<Int> =
        if (pinned.isEmpty()) emptySet() else pinned - pinnedRows.toSet()

    /// Kết quả PUT — mã + JSON đọc được (409 có thể mang `{settings, updated_at}`).
    data class PutResult(val code: Int, val body: JSONObject?)

    /** Lỗi khi đọc–vá–ghi cấu hình ghim. */
    sealed class PinSettingsException(message: String) : Exception(message) {
        class Full : PinSettingsException("Đã ghim đủ 20 cuộc chat — bỏ ghim bớt rồi thử lại.")
        class Unreadable :
            PinSettingsException("Không đọc được cấu hình trên máy — KHÔNG lưu, để khỏi ghi đè mất cấu hình đang có.")
        class Busy : PinSettingsException("Máy khác vừa đổi cấu hình — thử lại sau một giây.")
        class Http(val code: Int, val msg: String) : PinSettingsException(
            if (msg.isBlank()) "Máy chủ báo lỗi $code" else "Máy chủ báo lỗi $code: $msg",
        )
    }

    /**
     * Đọc–vá–ghi cấu hình. [get] đọc blob, [put] ghi và trả cả mã. [mutate] sửa ĐÚNG CÁI
     * `modules` — phần còn lại của blob giữ nguyên; chưa có `modules` → tạo `{}`. 409 → lấy
     * `settings` mới trong body (không có thì đọc lại) rồi vá lại, tối đa [SO_LAN_THU] vòng;
     * hết vòng → [PinSettingsException.Busy]. Mã lỗi khác → [PinSettingsException.Http].
     */
    suspend fun suaSettings(
        get: suspend () -> JSONObject,
        put: suspend (JSONObject) -> PutResult,
        mutate: (JSONObject) -> Unit,
    ): JSONObject {
        var blob = get()
        repeat(SO_LAN_THU) {
            val baseVersion = (blob.opt("updated_at") as? Number)?.toLong() ?: 0L
            // Deep copy through text, so a failed round leaves blob untouched and the next round
            // patches fresh data.
            val copy = JSONObject(blob.toString())
            // A missing modules is started as an empty object and put back after mutate.
            val modules = copy.optJSONObject("modules") ?: JSONObject()
            mutate(modules)
            copy.put("modules", modules)
            // A second copy is sent, so the returned copy keeps the updated_at that was read and
            // gets no base_version.
            val clean = JSONObject(copy.toString())
            clean.remove("updated_at")
            clean.remove("base_version")
            // A missing or non-number updated_at gives 0, and then no base_version is sent.
            if (baseVersion > 0L) clean.put("base_version", baseVersion)
            val result = put(clean)
            when (result.code) {
                in 200..299 -> return copy
                409 -> {
                    val settings = result.body?.optJSONObject("settings")
                    if (settings != null) {
                        val fresher = JSONObject(settings.toString())
                        // The body's updated_at is kept so the next round sends it as
                        // base_version. A JSON null is skipped.
                        result.body?.opt("updated_at")?.takeUnless { it == JSONObject.NULL }?.let {
                            fresher.put("updated_at", it)
                        }
                        blob = fresher
                    } else {
                        // A 409 with no settings in its body means re-reading through get.
                        blob = get()
                    }
                }   // máy khác giành ghi → đọc lại rồi vá tiếp
                else -> throw PinSettingsException.Http(
                    result.code, result.body?.optString("error")?.takeIf { it.isNotBlank() }.orEmpty(),
                )
            }
        }
        // Reached only after SO_LAN_THU rounds that all got 409.
        throw PinSettingsException.Busy()
    }
}
