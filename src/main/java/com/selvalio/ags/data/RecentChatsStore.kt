package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Danh sách hội thoại "Gần đây" (tối đa 100 item thường, item ghim luôn giữ) cùng bộ key ghim,
 * lưu trong SharedPreferences "ags.home".
 */
class RecentChatsStore(context: Context) {
    private val prefs = context.getSharedPreferences("ags.home", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "type" }

    /**
     * _items is initialised before _pinned, so load() must not read the pin set.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<RecentChat>> = _items.asStateFlow()

    // "Ghim" — bộ key RecentChat, lưu dạng chuỗi nối bằng "\n".
    private val _pinned = MutableStateFlow(
        prefs.getString(PIN_KEY, null)?.split("\n")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    )
    val pinned: StateFlow<Set<String>> = _pinned.asStateFlow()

    private fun load(): List<RecentChat> {
        val s = prefs.getString(KEY, null) ?: return emptyList()
        // Any decode failure, such as corrupt or incompatible JSON, yields an empty list instead
        // of throwing from the constructor.
        return runCatching { json.decodeFromString(ListSerializer(RecentChatSer.serializer()), s).map { it.toModel() } }
            .getOrElse { emptyList() }
    }

    /** Đưa hội thoại lên đầu danh sách (bỏ bản cũ cùng key), cắt bớt rồi lưu. */
    fun remember(chat: RecentChat) {
        // The new chat goes first and any older entry with the same key is dropped, so each key
        // appears at most once.
        val merged = listOf(chat) + _items.value.filter { it.key != chat.key }
        _items.value = trim(merged)
        persist()
    }

    private fun trim(list: List<RecentChat>): List<RecentChat> {
        // Item ghim KHÔNG BAO GIỜ bị cắt — cap 100 chỉ áp cho item thường.
        val pins = _pinned.value
        val reserve = list.count { it.key in pins }
        // Pinned items use up cap slots. With 3 pinned items in the list, 97 regular items are
        // kept. With 100 or more pinned, no regular items remain.
        val regularSlots = (100 - reserve).coerceAtLeast(0)
        var regularKept = 0
        // The filter runs in list order, so the newest regular items get the slots. Pinned items
        // keep their position.
        return list.filter { chat ->
            if (chat.key in pins) true
            else if (regularKept < regularSlots) { regularKept++; true }
            else false
        }
    }

    private fun persist() {
        prefs.edit().putString(KEY, json.encodeToString(
            ListSerializer(RecentChatSer.serializer()), _items.value.map { RecentChatSer.from(it) }
        )).apply()
    }

    /** Ghim/bỏ ghim — bền qua restart. */
    fun togglePin(key: String) {
        val next = if (key in _pinned.value) _pinned.value - key else _pinned.value + key
        _pinned.value = next
        // Keys are joined with newlines and split on reload, so a key containing a newline would
        // not survive a restart. Empty keys are dropped on read.
        prefs.edit().putString(PIN_KEY, next.joinToString("\n")).apply()
    }

    /**
     * Gỡ khỏi danh sách (và bỏ ghim). Khớp `targetKey` với targetKey của item
     * hoặc cacheKey của target.
     */
    fun remove(convId: Int, targetKey: String) {
        val gone = _items.value.filter {
            it.convId == convId && (it.targetKey == targetKey || it.target?.cacheKey == targetKey)
        }
        _items.value = _items.value - gone.toSet()
        val keys = gone.map { it.key }.toSet()
        // The pin set is rewritten only when a removed item was actually pinned.
        if (keys.any { it in _pinned.value }) {
            _pinned.value = _pinned.value - keys
            prefs.edit().putString(PIN_KEY, _pinned.value.joinToString("\n")).apply()
        }
        persist()
    }

    /**
     * Đồng bộ tiêu đề "gần đây" theo tiêu đề mới của hội thoại (bỏ qua tiêu đề trống).
     * Chỉ persist khi có item thật sự đổi tên. Khớp theo cacheKey hội thoại (giống remove()).
     */
    fun syncTitles(cacheKey: String, titles: Map<Int, String>) {
        // An empty map cannot rename anything, so this skips the pass and the write.
        if (titles.isEmpty()) return
        var changed = false
        val next = _items.value.map { chat ->
            val key = chat.target?.cacheKey ?: chat.targetKey
            if (key != cacheKey) return@map chat
            val fresh = titles[chat.convId]?.takeIf { it.isNotBlank() } ?: return@map chat
            if (fresh != chat.title) { changed = true; chat.copy(title = fresh) } else chat
        }
        if (changed) { _items.value = next; persist() }
    }

    private val appContext = context.applicationContext
    private val _pinIds = MutableStateFlow<Set<Int>>(emptySet())
    /** Mã các cuộc chat được ghim trên máy chủ (cấu hình app, `modules.__pin.conv`). */
    val pinIds: StateFlow<Set<Int>> = _pinIds.asStateFlow()

    /** Đọc tập ghim từ cấu hình app trên máy chủ; [force] = đọc lại cả khi đã có. Lỗi ném ra. */
    suspend fun loadPins(session: AGSSession, force: Boolean) {
        if (!force && _pinIds.value.isNotEmpty()) return
        _pinIds.value = PinLogic.ids(getAppSettings(appContext, session).optJSONObject("modules"))
    }

    /** Ghim / bỏ ghim [convId] trên máy chủ (đọc–vá–ghi cấu hình); lỗi báo qua [toast]. */
    suspend fun togglePinServer(session: AGSSession, convId: Int, mockMode: Boolean, toast: (String) -> Unit) {
        val on = convId !in _pinIds.value
        if (mockMode) { _pinIds.value = if (on) _pinIds.value + convId else _pinIds.value - convId; return }
        try {
            if (on && PinLogic.full(_pinIds.value, null)) throw PinLogic.PinSettingsException.Full()
            val blob = PinLogic.suaSettings(
                { togglePinServerUpdated1(appContext, session) },
                { togglePinServerUpdated2(appContext, session, it) },
            ) { PinLogic.set(it, convId, on) }
            _pinIds.value = PinLogic.ids(blob.optJSONObject("modules"))
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { toast(e.message ?: "Không ghim được") }
    }

    companion object {
        private const val KEY = "recent.chats"
        private const val PIN_KEY = "ags.native.recentPinned"
    }
}
