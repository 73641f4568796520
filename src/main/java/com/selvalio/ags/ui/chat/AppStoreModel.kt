package com.selvalio.ags.ui.chat

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse + cổng lọc store-list: gate `enabled !== false && app === true`.
 * Chỉ giữ ui_mode standalone / khung, hoặc app hệ thống (`nativeApps`) với mọi ui_mode.
 * id phải qua `AppStoreAllow.validAppID`. Pure (test bằng mock JSON bên dưới).
 * Sắp xếp app_order rồi tên.
 */
object AppStoreModel {

    sealed class Phase {
        data object Idle : Phase()
        data object Loading : Phase()
        data object Ready : Phase()
        data object Empty : Phase()
        data class Error(val msg: String) : Phase()
    }

    /**
     * Malformed JSON or a missing "plugins" array gives an empty list, never an exception. In
     * MOCK_JSON, a3 and aba have no ui_mode, so they are kept only if their ids are in nativeApps.
     */
    fun parse(json: String): List<AppStoreItem> {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val arr: JSONArray = root.optJSONArray("plugins") ?: return emptyList()
        val out = ArrayList<AppStoreItem>()
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            // A missing "enabled" counts as true, but a missing "app" counts as false, so only an
            // explicit app:true passes.
            if (!p.optBoolean("enabled", true)) continue
            if (!p.optBoolean("app", false)) continue
            // Locale.ROOT keeps the match with "standalone"/"khung" independent of the device
            // locale, such as the Turkish dotless i.
            val mode = p.optString("ui_mode").lowercase(Locale.ROOT)
            val id = p.optString("id")
            if (!AppStoreAllow.validAppID(id)) continue
            // CHỈ mode CÓ UI: khung / standalone. App hệ thống (nativeApps) được giữ
            // kể cả khi ui_mode khác/trống.
            if (mode != "standalone" && mode != "khung" && id !in nativeApps) continue
            // optString yields "" for absent keys, so blank values fall through from app_label to
            // name to id.
            val label = sequenceOf(p.optString("app_label"), p.optString("name"), id)
                .firstOrNull { it.isNotBlank() } ?: id
            // Items without app_order get 99 and sort after ordered ones. Among equal orders, aba
            // ("ABA") sorts before xom ("Xóm").
            val order = if (p.has("app_order")) p.optInt("app_order") else 99
            // Logo plugin — `avatar` rồi `icon` rồi ui/avatar.png.
            val icon = sequenceOf(p.optString("avatar"), p.optString("icon"))
                .firstOrNull { it.isNotBlank() } ?: "ui/avatar.png"
            out.add(AppStoreItem(id, label, order, icon))
        }
        // app_order tăng → app_label/tên (case-insensitive) tie-break
        return out.sortedWith(compareBy({ it.order }, { it.label.lowercase(Locale.ROOT) }))
    }

    /** Đăng ký *id* đã qua cổng vào allow-list TRỪ app hệ thống (`nativeApps`). */
    fun syncAllowlist(items: List<AppStoreItem>) {
        // This replaces the whole set on every call, so ids missing from the latest list drop out.
        AppStoreAllow.appIDs = items.map { it.id }.filter { it !in nativeApps }.toSet()
    }

    /** id app hệ thống (lấy từ `AppStoreAllow`); allow-list bỏ qua các id này. */
    val nativeApps: Set<String> = AppStoreAllow.nativeApps

    // Mẫu JSON store-list dùng cho test.
    const val MOCK_JSON = """{"plugins":[
  {"id":"xom","name":"Xóm","app":true,"enabled":true,"ui_mode":"standalone","app_order":12,"app_label":"Xóm"},
  {"id":"a3","name":"A3","app":true,"enabled":true,"app_order":13,"app_label":"A3"},
  {"id":"aba","name":"ABA","app":true,"enabled":true,"app_order":12},
  {"id":"nhip-buoc","name":"Đường Đua","app":true,"enabled":true,"ui_mode":"khung","app_label":"Đường Đua"},
  {"id":"walk4life","name":"Walk4life","app":true,"enabled":true,"ui_mode":"standalone","app_order":30},
  {"id":"ags-studio","name":"Studio","app":true,"enabled":true,"ui_mode":"standalone"}
]}"""

    /** Mẫu JSON store-list thứ hai (D12) dùng cho test. */
    const val MOCK_JSON_D12 = """{"plugins":[
  {"id":"gominal","name":"Gominal","app":true,"enabled":true,"app_order":10,"app_label":"Gominal"},
  {"id":"xom","name":"Xóm","app":true,"enabled":true,"ui_mode":"standalone","app_order":12,"app_label":"Xóm"},
  {"id":"nhip-buoc","name":"Đường Đua","app":true,"enabled":true,"ui_mode":"khung","app_label":"Đường Đua"},
  {"id":"walk4life","name":"Walk4life","app":true,"enabled":true,"ui_mode":"standalone","app_order":30},
  {"id":"ags-studio","name":"Studio","app":true,"enabled":true,"ui_mode":"standalone"}
]}"""
}
