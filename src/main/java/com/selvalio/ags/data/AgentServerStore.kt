package com.selvalio.ags.data

import android.content.Context
import android.content.SharedPreferences
import com.selvalio.ags.net.GateAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Danh sách máy chủ của điện thoại: chứa máy chủ CẢ đám mây lẫn VM — đám mây cố định, không
 * xoá; người dùng mở rộng bằng cách thêm VM + đổi thứ tự.
 */
class AgentServerStore(context: Context) {
    private val prefs = context.getSharedPreferences("ags.agent.servers", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "type" }

    /**
     * load() runs during construction, so prefs and json must stay declared above this line.
     */
    private val _servers = MutableStateFlow(load())
    val servers: StateFlow<List<AgentServer>> = _servers.asStateFlow()

    private val _selected = MutableStateFlow(readSelected())
    val selected: StateFlow<ConvTarget?> = _selected.asStateFlow()

    private fun load(): List<AgentServer> {
        val raw = prefs.getString(KEY, null) ?: return listOf(AgentServer.defaultCloud())
        return try {
            ensureCloud(json.decodeFromString(ListSerializer(AgentServer.serializer()), raw))
        } catch (_: Throwable) {
            listOf(AgentServer.defaultCloud())
        }
    }

    /** Đám mây luôn có mặt và đứng đầu danh sách. Không có mục đám mây trỏ tới máy chủ chung
     * → thêm mục đám mây mặc định lên đầu. */
    private fun ensureCloud(list: List<AgentServer>): List<AgentServer> {
        // Only the first matching entry is moved to the front. Any later matches keep their place.
        val cloud = list.firstOrNull { it.kind == AgentServer.Kind.cloud && it.url.contains("cloud.example") }
        return if (cloud == null) listOf(AgentServer.defaultCloud()) + list
        else listOf(cloud) + list.filterNot { it.id == cloud.id } // đẩy đám mây lên đầu
    }

    private fun save(list: List<AgentServer>) {
        // apply() writes asynchronously. Readers see the new list at once through the flow.
        prefs.edit().putString(KEY, json.encodeToString(ListSerializer(AgentServer.serializer()), list)).apply()
        _servers.value = list
    }

    fun upsert(server: AgentServer) {
        if (server.id == "cloud-default") return // đám mây cố định, không lưu đè
        val cur = _servers.value.toMutableList()
        val i = cur.indexOfFirst { it.id == server.id }
        if (i >= 0) cur[i] = server else cur += server
        save(ensureCloud(cur))
    }

    /** Đổi chỗ một mục: `delta` = -1 (lên) / +1 (xuống). */
    fun move(server: AgentServer, delta: Int) {
        val cur = _servers.value.toMutableList()
        val i = cur.indexOfFirst { it.id == server.id }
        val j = i + delta
        // Không di chuyển mục ở chỉ số 0 (đám mây) và không đẩy mục nào lên trên nó.
        if (i < 1 || j < 1 || j >= cur.size) return
        // Because delta is ±1, remove-then-insert swaps two neighbours.
        cur.add(j, cur.removeAt(i))
        save(ensureCloud(cur))
    }

    fun delete(server: AgentServer) {
        if (server.id == "cloud-default") return
        // Xoá máy chủ → xoá luôn đăng nhập cổng đã lưu cho nó.
        GateAuth.forget(appContext, server)
        save(ensureCloud(_servers.value.filterNot { it.id == server.id }))
    }

    fun select(target: ConvTarget?) {
        _selected.value = target
        if (target == null) prefs.edit().remove(SEL).apply()
        else prefs.edit().putString(SEL, json.encodeToString(ConvTarget.serializer(), target)).apply()
    }

    private fun readSelected(): ConvTarget? = prefs.getString(SEL, null)?.let {
        // An unreadable stored selection reads as no selection.
        try { json.decodeFromString(ConvTarget.serializer(), it) } catch (_: Throwable) { null }
    }

    private val appContext = context.applicationContext

    companion object { private const val KEY = "list"; private const val SEL = "selected.target" }
}
