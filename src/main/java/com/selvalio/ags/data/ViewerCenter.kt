package com.selvalio.ags.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray

/**
 * Trung tam file cho sidebar XEM: toi da MAX_TABS tab (persist), hen cho theo hoi,
 * lich su + chua-xem theo hoi, tieu de tu agv_title, tab hen-da-nghi (persist).
 */
object ViewerCenter {
    private const val STORE_KEY = "ags.viewer.tabs"
    const val MAX_TABS = 12   // gioi han tab
    private const val GONE_KEY = "ags.viewer.gonePaths"  // tab hen-da-nghi
    private var prefsCtx: Context? = null
    private val prefs
        get() = prefsCtx?.getSharedPreferences("ags_viewer", Context.MODE_PRIVATE)

    // tab dang mo (persist, nap lai trong init())
    var tabs by mutableStateOf<List<ViewItem>>(emptyList()); private set
    var selected by mutableStateOf<String?>(null)
    // bo dem thay doi de Compose re-render
    var rev by mutableStateOf(0)
    // held[convId] = stack hen dang cho cua hoi do
    var held by mutableStateOf<Map<String, List<ViewItem>>>(emptyMap()); private set
    // hen CHUA-XEM (lich su) theo convId
    var unseen by mutableStateOf<Map<String, Set<String>>>(emptyMap()); private set
    var history by mutableStateOf<List<UIQueueItem>>(emptyList()); private set
    val files = HashMap<String, File>()
    // convId -> NOI DUNG FILE (khong persist)
    val texts = HashMap<String, String>()
    var historyConv: String? = null   // hoi so huu `history`
        private set
    @Volatile var activeConv: String? = null    // convId dang active
    // bao cao AGS Code vua mo: may cua no + nhip dem
    var reportTarget by mutableStateOf<ConvTarget?>(null)
    var reportTick by mutableStateOf(0)

    /** Man xem tep dang hien. */
    var viewerShown by mutableStateOf(false); private set
    fun setViewerVisible(v: Boolean) { viewerShown = v }
    /** convKey -> key cua form dang mo do khi roi man xem; quay lai hoi do thi bung lai form. */
    val choBung = HashMap<String, String>()
    fun setChoBung(convKey: String, key: String) { choBung[convKey] = key }

    // tieu de tu agv_title: filePath -> title
    var titleOverrides by mutableStateOf<Map<String, String>>(emptyMap()); private set

    /** Cap nhat tieu de THAT (key-based). Tab chi nhan tieu de khi chua co. */
    fun updateTitle(key: String, title: String) {
        val t = title.trim()
        if (t.isEmpty()) return
        if (key.startsWith("remote:")) {
            val p = key.removePrefix("remote:")
            if (p.isNotEmpty()) titleOverrides = titleOverrides + (p to t)
        }
        val i = tabs.indexOfFirst { it.key == key }
        // A tab keeps its first real title. titleOverrides, however, always takes the latest title
        // for remote keys.
        if (i >= 0 && tabs[i].title.isNullOrBlank()) {   // GIU tieu de LAN DAU
            tabs = tabs.toMutableList().also { it[i] = it[i].copy(title = t) }
            save()
        }
        rev++
    }

    /** Tieu de hien thi cua tab: tieu de agv_title uu tien hon label. */
    fun displayLabel(item: ViewItem): String? {
        val remote = (item.origin as? ViewOrigin.Remote)
        // An override applies only to remote items. An empty override falls back to label.
        if (remote != null) titleOverrides[remote.path]?.takeIf { it.isNotEmpty() }?.let { return it }
        return item.label
    }

    /** Tieu de hien thi cua dong LICH SU: uu tien agv_title (titleOverrides), roi title server. */
    fun displayTitle(it: UIQueueItem): String? {
        titleOverrides[it.path]?.takeIf { s -> s.isNotEmpty() }?.let { s -> return s }
        return it.title
    }

    // tab hen-da-nghi; path luu NORMALIZED
    var gonePaths by mutableStateOf<Set<String>>(emptySet()); private set
    /** Danh dau 1 path da mat. */
    fun markGone(path: String) {
        val n = ViewerLogic.normPath(path)
        if (n.isNotEmpty() && n !in gonePaths) { gonePaths = gonePaths + n; saveGone() }
    }
    /** Bo danh dau mat cua 1 path. */
    fun clearGone(path: String) {
        val n = ViewerLogic.normPath(path); if (n !in gonePaths) return
        gonePaths = gonePaths - n; saveGone()
    }
    /** Ap ket qua check ton-tai: true -> XOA khoi set, false -> THEM; chi luu khi set doi. */
    fun applyExists(map: Map<String, Boolean>) {
        var next = gonePaths
        // Each path is normalized first. If two raw paths normalize to the same value, the entry
        // iterated last decides.
        for ((raw, ok) in map) { val n = ViewerLogic.normPath(raw); if (n.isNotEmpty()) next = if (ok) next - n else next + n }
        // Prefs are written only when the set actually changed.
        if (next != gonePaths) { gonePaths = next; saveGone() }
    }
    fun isGone(path: String): Boolean = ViewerLogic.normPath(path) in gonePaths

    private fun saveGone() { prefs?.edit()?.putString(GONE_KEY, JSONArray(gonePaths.toList()).toString())?.apply() }

    /** Tai tab da luu va set hen-da-nghi (chi lan dau). */
    @Synchronized fun init(ctx: Context) {
        // Only the first call takes effect, and its application context is kept. Before it runs,
        // prefs is null, so save() and saveGone() write nothing.
        if (prefsCtx != null) return
        prefsCtx = ctx.applicationContext
        // If the stored JSON is corrupt, tabs stay empty rather than failing init. Local tabs
        // whose file no longer exists are dropped before trimming to MAX_TABS.
        runCatching {
            val arr = JSONArray(prefs?.getString(STORE_KEY, null) ?: "[]")
            val loaded = (0 until arr.length()).mapNotNull { ViewItem.fromJson(arr.getJSONObject(it)) }
                .filter { it.localPath == null || java.io.File(it.localPath).exists() }
            tabs = loaded.take(MAX_TABS); selected = tabs.firstOrNull()?.uid
        }
        // nap set hen-da-nghi
        runCatching {
            val arr = JSONArray(prefs?.getString(GONE_KEY, null) ?: "[]")
            // Stored paths are normalized again on load, and empty ones are discarded.
            gonePaths = (0 until arr.length()).map { ViewerLogic.normPath(arr.getString(it)) }.filter { it.isNotEmpty() }.toSet()
        }
    }
    private fun save() { prefs?.edit()?.putString(STORE_KEY, JSONArray(tabs.map { it.toJson() }).toString())?.apply() }

    // --- HANG CHO PER-CONV: hen cua hoi khong active duoc giu lai, mo khi hoi do active ---
    fun hold(item: ViewItem, conv: String) {
        // thay muc cung key roi dua len cuoi
        val previous = held[conv].orEmpty()
        // Pushing a key that is already held moves it to the end, so activate() opens the most
        // recently held item.
        held = held + (conv to (previous.filter { it.key != item.key } + item))
    }
    /** Tong hen dang cho cua cac hoi KHAC hoi active. */
    val heldElsewhere: Int
        get() = held.filterKeys { it != activeConv }.values.sumOf { it.size }
    /** Dat hoi active; neu hoi do co hen cho thi mo hen cuoi va tra true. */
    fun activate(conv: String): Boolean {
        activeConv = conv
        // Only the last held item is opened, and the whole stack for this conv is removed with it.
        held[conv]?.lastOrNull()?.let { returning ->   // hen cho CUA CHINH hoi nay
            held = held - conv
            open(returning)
            return true
        }
        return false
    }

    // --- LICH SU va CHUA-XEM theo hoi ---
    /** So hen chua-xem cua 1 hoi. */
    fun unseenCount(conv: String): Int = unseen[conv]?.size ?: 0
    /** Hen chua-xem? Chi voi remote, theo path trong set cua hoi cua tab (hoac conv). */
    fun isUnseen(item: ViewItem, conv: String?): Boolean {
        val p = (item.origin as? ViewOrigin.Remote)?.path ?: return false
        // The tab's own conv takes precedence over the conv argument.
        val c = item.conv ?: conv ?: return false
        return unseen[c]?.contains(p) == true
    }
    fun setHistory(items: List<UIQueueItem>, conv: String) {
        history = items; historyConv = conv
        // set chua-xem = hen chua seen, chua dong, khong phai he thong cua hoi nay
        val newSet = items.filter { !it.seen && !it.closed && !it.heThong }.map { it.path }.toSet()
        // This replaces the unseen set for this conv only; other convs keep theirs.
        unseen = unseen + (conv to newSet)
    }
    /** Danh dau 1 hen MOI la chua-xem trong hoi conv. */
    fun markNew(item: ViewItem, conv: String) {
        // chua-xem CHI theo path remote khong rong
        val p = (item.origin as? ViewOrigin.Remote)?.path?.takeIf { it.isNotEmpty() } ?: return
        if (item.heThong == true) return
        unseen = unseen + (conv to ((unseen[conv].orEmpty()) + p))
    }
    /** Danh dau DA XEM 1 hen trong hoi conv; tra true neu co thay doi. */
    fun clearUnseen(path: String, conv: String): Boolean {
        // Returns false when nothing changed, so the caller can skip a refresh.
        val set = unseen[conv] ?: return false; if (path !in set) return false
        unseen = unseen + (conv to (set - path)); return true
    }

    // --- MO 1 HEN: uid ON DINH theo key; tab vua mo len dau ---
    fun open(item: ViewItem) {
        val i = tabs.indexOfFirst { it.key == item.key }
        tabs = if (i >= 0) {
            // Reusing the old uid keeps the selection and any uid-keyed state pointing at the same
            // tab. An empty new title does not erase the old one.
            var updated = item.copy(uid = tabs[i].uid)   // giu uid cua tab cu
            if (updated.title.isNullOrEmpty() && !tabs[i].title.isNullOrEmpty())
                updated = updated.copy(title = tabs[i].title)
            // The existing tab moves to the front, so the count is unchanged and no trim is
            // needed.
            listOf(updated) + tabs.filterIndexed { j, _ -> j != i }
        } else {
            (listOf(item) + tabs).take(MAX_TABS)
        }
        // tabs is never empty here, so first() cannot throw.
        selected = tabs.first().uid
        rev++
        save()
        // Nothing is remembered before init() has run.
        prefsCtx?.let { AgsInbox.ensure(it).rememberView(item) }
    }

    fun close(item: ViewItem) {
        tabs = tabs.filter { it.uid != item.uid }
        if (selected == item.uid) selected = tabs.firstOrNull()?.uid
        save()
    }
    /** Dong tab theo key "remote:$path", bo khoi hang cho va chua-xem. Tab mat -> no-op. */
    fun closePath(path: String) {
        if (path.isEmpty()) return
        // This matches the key format used for remote items. The path is used as given, not
        // normalized.
        val key = "remote:$path"
        tabs = tabs.filter { it.key != key }
        // If the selected tab was removed, selection falls back to the first tab, or null when
        // none remain.
        if (tabs.none { it.uid == selected }) selected = tabs.firstOrNull()?.uid
        // texts khong bi cham
        held = held.mapValues { (_, v) -> v.filter { it.key != key } }
        unseen = unseen.mapValues { (_, s) -> s - path }
        save()
    }
    /** Giu dung 1 tab. */
    fun closeOthers(item: ViewItem) { tabs = tabs.filter { it.uid == item.uid }; selected = item.uid; save() }
    /** Dong tat ca tab. */
    fun closeAll() { tabs = emptyList(); selected = null; save() }

    /**
     * If selected matches no tab, the first tab is shown.
     */
    val current: ViewItem? get() = tabs.firstOrNull { it.uid == selected } ?: tabs.firstOrNull()
}
