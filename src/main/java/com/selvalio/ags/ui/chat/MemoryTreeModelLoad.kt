package com.selvalio.ags.ui.chat

/** Tài khoản chưa có nhánh: bỏ id nhánh, đặt tên hiển thị và báo lỗi. */
internal fun MemoryTreeModel.markBranchMissing(n: String) { branchId = null; branchName = n; error = "Tài khoản chưa dựng kho tri thức" }

/** Ghi kết quả nạp nhánh vào model và xoá lỗi. */
internal fun MemoryTreeModel.applyBranchLoad(bid: String?, name: String, trashId: String?,
    list: List<MemTopic>, cnt: Map<String, Int>, uns: Map<String, Int>) {
    // A null trashId is stored as is. Clearing error here removes a message left by
    // markBranchMissing.
    branchId = bid; branchName = name; this.trashId = trashId; topics = list; counts = cnt; unseen = uns; error = null
}
