package com.selvalio.ags.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Danh sách máy tính yêu thích, lưu cục bộ trong SharedPreferences riêng; kèm [serverName]
 * để hiện nhãn.
 */
object MachineFav {
    private const val KEY = "ags.machine.fav"
    private const val ALIAS = "ags.machine.alias" // Map<machineKey, tenDatCuaToi>
    /**
     * Changing these settings changes how the JSON already saved under KEY decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type" }
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("ags.machine", Context.MODE_PRIVATE)

    /**
     * Lưu kèm [os] và [target] (nullable, tương thích ngược với fav cũ).
     */
    @Serializable
    data class Entry(
        val machineKey: String,
        val serverName: String = "",
        val target: ConvTarget? = null,
        val os: String? = null,
    )

    /**
     * A missing or undecodable value reads as an empty list, and the next toggle overwrites it
     * with the new list.
     */
    fun list(ctx: Context): List<Entry> = prefs(ctx).getString(KEY, null)
        ?.let { raw -> runCatching { json.decodeFromString(ListSerializer(Entry.serializer()), raw) }.getOrNull() }
        ?: emptyList()

    fun isFav(ctx: Context, machineKey: String): Boolean = list(ctx).any { it.machineKey == machineKey }

    /** Bật nếu chưa fav, tắt nếu đã fav. Trả về trạng thái SAU khi đổi. */
    fun toggle(
        ctx: Context,
        machineKey: String,
        serverName: String,
        target: ConvTarget? = null,
        os: String? = null,
    ): Boolean {
        // The whole list is read, changed by one entry and written back as a single JSON string.
        // If duplicate keys were ever stored, only the first match is removed.
        val cur = list(ctx).toMutableList()
        val i = cur.indexOfFirst { it.machineKey == machineKey }
        val added = i < 0
        if (added) cur.add(Entry(machineKey, serverName, target, os)) else cur.removeAt(i)
        prefs(ctx).edit()
            .putString(KEY, json.encodeToString(ListSerializer(Entry.serializer()), cur)).apply()
        return added
    }

    /** Xoá KHỎI danh sách (bỏ yêu thích) — không đụng alias. No-op nếu chưa fav. */
    fun remove(ctx: Context, machineKey: String) {
        // Toggle runs only when the machine is already a favourite, so it always removes here and
        // the empty serverName is never stored.
        if (isFav(ctx, machineKey)) toggle(ctx, machineKey, "")
    }

    /** Tên riêng đặt cho máy. Alias KHÔNG phụ thuộc fav nên vẫn áp dụng cho máy ngoài danh sách. */
    fun aliases(ctx: Context): Map<String, String> = prefs(ctx).getString(ALIAS, null)
        ?.let { raw ->
            runCatching { json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw) }.getOrNull()
        } ?: emptyMap()

    fun setAlias(ctx: Context, machineKey: String, alias: String) {
        val m = aliases(ctx).toMutableMap()
        // A blank alias deletes the entry rather than storing it; others are trimmed, so "  PC  "
        // is stored as "PC".
        if (alias.isBlank()) m.remove(machineKey) else m[machineKey] = alias.trim()
        prefs(ctx).edit()
            .putString(ALIAS, json.encodeToString(MapSerializer(String.serializer(), String.serializer()), m)).apply()
    }

    /** Tên hiển thị thống nhất: alias > tên sống > tên lưu theo server > "Máy tính". */
    fun label(ctx: Context, machineKey: String, live: String? = null, saved: String = ""): String =
        aliases(ctx)[machineKey]?.takeUnless { it.isBlank() }
            ?: live?.takeUnless { it.isBlank() }
            ?: saved.ifBlank { "Máy tính" }

    // Tên máy *sống*, lưu theo khoá "live:<machineKey>".
    fun liveName(ctx: Context, machineKey: String): String? =
        ctx.getSharedPreferences("ags.machine", Context.MODE_PRIVATE).getString("live:$machineKey", null)

    fun saveLiveNames(ctx: Context, names: Map<String, String>) {
        // This is the same file as prefs(); the "live:" prefix keeps these keys apart from KEY and
        // ALIAS.
        val e = ctx.getSharedPreferences("ags.machine", Context.MODE_PRIVATE).edit()
        for ((k, v) in names) e.putString("live:$k", v)
        e.apply()
    }

    /** Lưu OS sống theo máy; bỏ qua giá trị rỗng. */
    fun saveLiveOs(ctx: Context, osById: Map<String, String>) {
        val e = prefs(ctx).edit()
        // Blank values are skipped, so an earlier non-blank OS for that machine stays in place.
        for ((k, v) in osById) if (v.isNotBlank()) e.putString("liveOs:$k", v)
        e.apply()
    }
    /** OS mới nhất nếu có (sống), không thì OS lưu lúc fav. */
    fun liveOs(ctx: Context, machineKey: String): String? {
        val live = prefs(ctx).getString("liveOs:$machineKey", null)?.takeUnless { it.isBlank() }
        return live ?: list(ctx).firstOrNull { it.machineKey == machineKey }?.os
    }
    /**
     * OS theo máy: trộn OS lưu trong list fav với OS sống (sống ghi đè).
     */
    fun osByMachine(ctx: Context): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        list(ctx).forEach { e -> if (!e.os.isNullOrBlank()) m[e.machineKey] = e.os }
        // Live OS values are applied after the favourite ones, so they win for the same machine.
        prefs(ctx).all.forEach { (k, v) ->
            if (k.startsWith("liveOs:") && v is String && v.isNotBlank()) m[k.removePrefix("liveOs:")] = v
        }
        return m
    }

    /**
     * This uses a separate "ags.home" file and defaults to true.
     */
    fun openFav(ctx: Context): Boolean =
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).getBoolean("ags.home.openFav", true)
    fun setOpenFav(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit().putBoolean("ags.home.openFav", v).apply()
    }
    /** Chế độ xem lưới cho danh sách máy (mặc định list). */
    fun favGrid(ctx: Context): Boolean =
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).getBoolean("ags.home.favGrid", false)
    fun setFavGrid(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit().putBoolean("ags.home.favGrid", v).apply()
    }
}
