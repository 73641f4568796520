package com.selvalio.ags.ui.chat

/**
 * Tài khoản chưa có kho tri thức: bỏ branchId, giữ tên nhánh và báo lỗi.
 */
internal fun MemoryTreeModel.setMissingBranch(name: String) {
    // Only the id is cleared; the given name is still stored.
    branchId = null
    branchName = name
    error = "Tài khoản chưa dựng kho tri thức"
}
