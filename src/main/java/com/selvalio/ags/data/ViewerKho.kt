package com.selvalio.ags.data

/** Logic thuần cho hàng tab và hàng đợi viewer. */
object ViewerKho {
    /** Số chip tối đa. */
    const val CHIP_MAX = 10
    /** Số bản lưu tối đa. */
    const val MAX_LUU = 40
    /** Tổng số tab mặc định của [hangTab]. */
    const val MAX_TABS = 10

    /** Ghép tab đang mở ("t") với lịch sử ("h"): bỏ mục lịch sử đã mở dưới dạng `remote:` hoặc
     *  nằm trong [daDong]; lịch sử chỉ điền phần còn lại tới [max] tab. */
    fun hangTab(open: List<String>, history: List<String>, daDong: Set<String>, max: Int = MAX_TABS): List<Pair<String, String>> {
        val mo = open.toHashSet()
        // An open tab covers a history entry when its key is that entry prefixed with "remote:".
        // Such entries, and those in daDong, are dropped before filling.
        val hist = history.filter { "remote:$it" !in mo && it !in daDong }
        // Open tabs are never trimmed here. History only fills the remaining slots. For example,
        // max 10 with 7 open allows 3 history entries, and 12 open allows none.
        val fill = maxOf(0, max - open.size)
        return open.map { "t" to it } + hist.take(fill).map { "h" to it }
    }

    /** Thay mục cùng [key] với [item] tại chỗ; nếu chưa có thì chèn ngay sau mục có key [after],
     *  không thấy [after] (hoặc null) thì chèn đầu. */
    fun <T> chen(tabs: List<T>, item: T, key: (T) -> String, after: String?): List<T> {
        val out = tabs.toMutableList()
        val k = key(item)
        val i = out.indexOfFirst { key(it) == k }
        if (i >= 0) { out[i] = item; return out }
        // If after is null or its key is not found, the index is -1, so the item goes first.
        val ia = after?.let { a -> out.indexOfFirst { key(it) == a } } ?: -1
        out.add(ia + 1, item)
        return out
    }

    /** Duyệt từ cuối, bỏ tab tới khi còn không quá [max]:
     *   - [giu]: key tab được giữ.
     *   - [tay]: tab mở tay, chỉ bỏ khi [tayDuocCat]. */
    fun <T> cat(tabs: List<T>, giu: List<String>, max: Int, key: (T) -> String, tay: (T) -> Boolean, tayDuocCat: Boolean): List<T> {
        val out = tabs.toMutableList()
        var i = out.size - 1
        // Stops once size ≤ max or the scan passes the front. Kept and protected manual tabs can
        // leave the result above max.
        while (i >= 0 && out.size > max) {
            val cur = out[i]
            if (key(cur) in giu) { i--; continue }
            if (!tayDuocCat && tay(cur)) { i--; continue }
            // Removing at i shifts only already-visited elements, so stepping i down stays
            // correct.
            out.removeAt(i); i--
        }
        return out
    }

    /** [itemConv] nếu không rỗng, ngược lại [activeConv] (null → ""). */
    fun targetConv(itemConv: String?, activeConv: String?): String =
        if (!itemConv.isNullOrEmpty()) itemConv else activeConv ?: ""

    /** [explicit] nếu có; không thì kích hoạt khi chưa có tab, cửa sổ ẩn hoặc [newKey] đang được chọn. */
    fun shouldActivate(explicit: Boolean?, hasTabs: Boolean, windowVisible: Boolean, selectedKey: String?, newKey: String): Boolean =
        explicit ?: !(hasTabs && windowVisible && selectedKey != newKey)

    /** Giữ mục đầu tiên của mỗi path không rỗng. */
    fun <E : ViewQueueEntry> latestPerPath(items: List<E>): List<E> {
        val seen = HashSet<String>()
        // seen.add is false for a repeated path, so the earliest entry per path wins. Entries with
        // an empty path are dropped.
        return items.filter { it.path.isNotEmpty() && seen.add(it.path) }
    }

    /** Mục đầu tiên cần bung: chưa đóng, không hệ thống, chưa xử lý, path chưa mở và mới hơn mốc trong [marks]. */
    fun <E : ViewQueueEntry> toCatchUp(
        items: List<E>,
        done: Set<Long>,
        openPaths: Set<String> = emptySet(),
        marks: Map<String, Long> = emptyMap(),
    ): List<E> = items.firstOrNull {
        // Must be strictly newer than the mark, so an item stamped exactly at the mark stays
        // suppressed. The result holds at most one item.
        !it.closed && !it.heThong && it.id !in done && it.path !in openPaths
            && (marks[it.path] == null || it.createdAtMs > marks[it.path]!!)
    }?.let { listOf(it) } ?: emptyList()

    /** Bước 1: path đang mở có bản mới nhất đã đóng sau mốc trong [dd] → danh sách cần đóng.
     *  Bước 2: bung một mục qua [toCatchUp] khi cửa sổ không mở hoặc không còn path nào mở. */
    fun <E : ViewQueueEntry> nhip(
        items: List<E>,
        openPaths: Set<String>,
        popped: Set<Long>,
        marks: Map<String, Long> = emptyMap(),
        dd: Map<String, Double> = emptyMap(),
        windowOpen: Boolean,
    ): NhipResult<E> {
        val dong = latestPerPath(items)
            .filter { it.closed && it.path in openPaths && it.closedAt > (dd[it.path] ?: 0.0) }
            .map { it.path }
        // Paths being closed this tick count as no longer open. With the window open, nothing pops
        // while any other path stays open.
        val vao = if (windowOpen && (openPaths - dong.toSet()).isNotEmpty()) null
                  else toCatchUp(items, popped, openPaths - dong.toSet(), marks).firstOrNull()
        return NhipResult(dong, vao)
    }

    /** Trả [cho] khi không rỗng, còn trong [tabKeys], chưa đóng và chưa gửi; ngược lại null. */
    fun canBung(cho: String?, tabKeys: List<String>, closed: Boolean, daGui: Boolean): String? =
        if (!cho.isNullOrEmpty() && cho in tabKeys && !closed && !daGui) cho else null

    /** Khi số bản lưu vượt [maxChats], trả các key cũ nhất (theo thời điểm lưu) cần xoá, trừ [keep]. */
    fun evict(luuLuc: Map<String, Long>, keep: String, maxChats: Int = 40): List<String> {
        if (luuLuc.size <= maxChats) return emptyList()
        // keep is never evicted, even if oldest. For example, 42 entries with max 40 evicts the
        // two oldest other keys.
        val cu = luuLuc.entries.filter { it.key != keep }.sortedBy { it.value }
        return cu.take(luuLuc.size - maxChats).map { it.key }
    }

    /** Project gần đây theo máy; [projectId] null = chưa biết. */
    data class RecentProject(val machineKey: String, val projectId: Int?)

    /** Project của [base] nếu có trong [projects]; không thì project gần đây cùng máy có trong
     *  [projects]; cuối cùng là project đầu tiên. null khi [projects] rỗng. */
    fun autoOpenProject(base: RecentProject, projects: List<Int>, recent: List<RecentProject>): Int? {
        /**
         * return inside let leaves autoOpenProject itself, since let is inline.
         */
        base.projectId?.let { if (projects.contains(it)) return it }
        recent.firstOrNull { it.machineKey == base.machineKey && it.projectId != null && projects.contains(it.projectId) }
            ?.let { return it.projectId }
        return projects.firstOrNull()
    }
}
