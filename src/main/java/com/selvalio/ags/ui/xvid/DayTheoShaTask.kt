package com.selvalio.ags.ui.xvid

import java.io.File

/** Gọi dayTheoSha cho mục m với tệp f.
 */
fun dayTheoShaTask(hostApi: AgsvSuaAPI, m: AgsvDayNguon.Muc, f: File) {
    // Unlike the sibling helpers, this does not catch, so any exception from dayTheoSha reaches
    // the caller.
    hostApi.dayTheoSha(m, f)
}
