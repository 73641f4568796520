package com.selvalio.ags.ui.chat

/**
 * Quy tắc phân-trang phía client: con trỏ trang kế và dedup khi nối trang.
 */
object PagingRule {

    /**
     * Con trỏ cho lần nạp-trang tiếp theo: id > 0 thì trả lại id đó,
     * còn id ≤ 0 / không phải số / rỗng / null → `null` (đã hết).
     */
    fun nextCursor(raw: String?): String? =
        raw?.trim()?.toLongOrNull()?.takeIf { it > 0 }?.toString()

    /**
     * Nối trang mới vào cuối [old], bỏ các phần-tử có id đã gặp.
     * [PageMerge.added] = số phần-tử mới thật (sau dedup).
     */
    fun <T> merge(old: List<T>, new: List<T>, id: (T) -> String): PageMerge<T> {
        // Seeding with the ids in old drops items repeated from earlier pages.
        val seen = HashSet<String>(old.size + new.size).also { s -> old.forEach { s.add(id(it)) } }
        val fresh = ArrayList<T>()
        // Also drops repeats inside new, keeping the first. For example, old [1,2] and new [2,3,3]
        // give [1,2,3] with added = 1.
        for (x in new) if (seen.add(id(x))) fresh.add(x)
        return PageMerge(old + fresh, fresh.size)
    }
}
