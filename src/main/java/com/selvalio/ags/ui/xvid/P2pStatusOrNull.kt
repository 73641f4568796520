package com.selvalio.ags.ui.xvid

/** Trạng thái P2P theo pid của cloud (lỗi → null).
 */
fun p2pStatusOrNull(api: AgsvSuaAPI, cloud: AgsvSuaCloud): List<AgsvSuaAPI.P2P>? =
    try {
        // Null here means the call threw, which is distinct from an empty status list.
        api.p2pTrangThai(cloud.pid)
    } catch (e: Throwable) {
        null
    }
