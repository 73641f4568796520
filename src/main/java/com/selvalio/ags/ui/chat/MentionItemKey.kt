package com.selvalio.ags.ui.chat

/** Chuyển key theo phần tử thành key theo chỉ số trong danh sách. */
private class MentionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
