package com.selvalio.ags.net

import org.json.JSONArray
import org.json.JSONObject

/** Logic thuần cho việc update host và mô-đun. */
object HostUpdateLogic {
    /**
     * Plain class with no value equality; Info.equals and conBaoBanCu compare modules by field
     * instead.
     */
    class Module(val id: String, val name: String, val latest: String)
    data class Info(
        val version: String,
        val latest: String,
        val available: Boolean,
        val modules: List<Module>,
        /** Chế độ cập nhật của máy ("nhac" nhắc / "ranh" tự cập nhật lúc rảnh), giờ hẹn, chờ rảnh, có lịch hẹn. */
        val cheDo: String = "nhac",
        val gio: String = "03:00",
        val choRanh: Boolean = true,
        val coCua: Boolean = false,
    ) {
        // Module không phải data class nên so sánh theo bộ (id, name, latest).
        override fun equals(other: Any?): Boolean =
            other is Info && version == other.version && latest == other.latest &&
                available == other.available && cheDo == other.cheDo && gio == other.gio &&
                choRanh == other.choRanh && coCua == other.coCua &&
                modules.map { Triple(it.id, it.name, it.latest) } ==
                other.modules.map { Triple(it.id, it.name, it.latest) }

        /**
         * Uses only version and latest, which equal Infos always share, so it stays consistent
         * with equals.
         */
        override fun hashCode(): Int = version.hashCode() * 31 + latest.hashCode()
    }

    // Ngưỡng watchdog (giây).
    const val DOWN_LIMIT_SEC = 120
    const val STALL_LIMIT_SEC = 180

    // Đuôi dòng banner chat.
    const val BANNER_TEXT_TAIL = "Bấm để update. Cuộc chat sẽ dừng!"

    /** Parse JSON thông tin update. null nếu JSON hỏng/trống. */
    fun parseInfo(raw: String): Info? {
        val j = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val arr = j.optJSONArray("plugins")
        // A missing "plugins" array gives an empty list. Only entries with update_available true
        // and a non-empty id are kept.
        val mods = if (arr != null) {
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optBoolean("update_available", false) && it.optString("id").isNotEmpty() }
                .map {
                    // Name falls back to id. The isNull check turns a JSON null latest into an
                    // empty string before optString can read it.
                    Module(
                        it.optString("id"),
                        it.optString("name").ifEmpty { it.optString("id") },
                        if (it.isNull("latest")) "" else it.optString("latest"),
                    )
                }
        } else emptyList()
        // Host fields follow the same null-to-empty rule, and available defaults to false when
        // absent.
        return Info(
            version = if (j.isNull("host_version")) "" else j.optString("host_version"),
            latest = if (j.isNull("host_latest")) "" else j.optString("host_latest"),
            available = j.optBoolean("host_update_available", false),
            modules = mods,
            cheDo = DaiCapNhatThuan.docCheDo(j).cheDo.ifEmpty { "nhac" },
            gio = DaiCapNhatThuan.docCheDo(j).gio,
            choRanh = DaiCapNhatThuan.docCheDo(j).choRanh,
            coCua = DaiCapNhatThuan.coCua(j),
        )
    }

    /**
     * Any unlisted phase, including an empty one, shows the preparing label.
     */
    fun label(phase: String): String = when (phase) {
        "downloading" -> "Đang tải…"
        "verifying" -> "Đang kiểm tra…"
        "installing" -> "Đang cài…"
        "done" -> "Đã xong"
        "plugins" -> "Đang cập nhật mô-đun…"
        else -> "Đang chuẩn bị…" // các phase khác
    }

    /** Tiến độ tổng: downloading 0.0–0.8, verifying 0.85, plugins 0.88,
     *  installing 0.92, done 1.0. */
    fun overall(phase: String, progress: Double?): Double = when (phase) {
        "downloading" -> 0.8 * (progress ?: 0.0)
        "verifying" -> 0.85
        "installing" -> 0.92
        "done" -> 1.0
        "plugins" -> 0.88
        else -> 0.0
    }

    /** Dòng đầu banner đỏ. */
    fun redBanner(latest: String): String = "AGS" + if (latest.isEmpty()) "" else " v$latest"

    fun moduleCount(n: Int): String = "Có $n module bản mới — bấm để cập nhật ngay"

    /** Dòng trạng thái CÓ "id" thì chỉ thuộc về module có id đó;
     *  dòng không có "id" thì coi là của [id]. */
    fun statusLaCua(j: JSONObject, id: String): Boolean =
        if (j.has("id") && !j.isNull("id")) j.optString("id") == id else true

    /** Xong khi phase=done hoặc running=false. */
    fun statusXong(j: JSONObject): Boolean =
        j.optString("phase") == "done" || !j.optBoolean("running", true)

    /** Các module trong [sau] vẫn báo đúng bản mới như trong [truoc]
     *  (update chưa có tác dụng). */
    fun conBaoBanCu(truoc: List<Module>, sau: List<Module>): List<Module> =
        sau.filter { m ->
            truoc.any { it.id == m.id && it.latest == m.latest }
        }
}
