package com.selvalio.ags.ui.xvid

/** Chụp hình item, ghi đè thuộc tính bằng [ghiDe]. */
fun chupHinhGhiDe(m: AgsvSuaCloud, id: String, ghiDe: Map<String, Any>) =
    m.engine.chupItem(m.duAn, id, ghiDe)
