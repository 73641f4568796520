package com.selvalio.ags.ui.agent

/**
 * Quy tắc thuần (không Compose/IO) chọn tab khi mở HomeScreen: chuyển sang tab của máy
 * chứa hội thoại nếu khóa máy không rỗng, khác "recent" và có trong validTabs; nếu không
 * thì giữ nguyên tab đang chọn.
 */
object HomeTabRule {
    /**
     * "recent" never wins even when it is in validTabs. For example, key "recent" with old tab "A"
     * gives "A".
     */
    fun chooseOnOpen(convMachineKey: String?, validTabs: List<String>, oldTab: String): String =
        if (!convMachineKey.isNullOrEmpty() && convMachineKey != "recent" && validTabs.contains(convMachineKey))
            convMachineKey else oldTab
}
