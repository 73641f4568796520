package com.selvalio.ags.ui.chat

import kotlin.jvm.internal.Ref

/**
 * Đẩy dữ liệu nhánh đã tải vào field model và xoá lỗi.
 */
internal fun MemoryTreeModel.applyLoadedBranch(
    bid: String,
    name: String,
    trash: Ref.ObjectRef<String?>,
    list: List<MemTopic>,
    cnt: Map<String, Int>,
    uns: Map<String, Int>,
) {
    branchId = bid
    branchName = name
    // Copies the holder's current value; later writes to the holder do not reach trashId.
    trashId = trash.element
    topics = list
    counts = cnt
    unseen = uns
    // Clears any error left earlier, such as the one from setMissingBranch.
    error = null
}
