package com.selvalio.ags.ui.xvid

/** Lấy bảng đường của host (lỗi → null).
 */
fun bangDuongHostOrNull(pair: Pair<AgsvSuaAPI, String>): Map<String, String>? =
    try {
        // Only pair.first is consulted; any Throwable, including Errors, turns into null.
        pair.first.bangDuongHost()
    } catch (e: Throwable) {
        null
    }
