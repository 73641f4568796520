package com.selvalio.ags.ui.xvid

/** Chụp hình item cho sheet chuyển động (không ghi đè). */
fun chupHinhChuyenDong(m: AgsvSuaCloud, id: String) = m.engine.chupItem(m.duAn, id)
