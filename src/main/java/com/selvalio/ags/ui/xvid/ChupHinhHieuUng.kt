package com.selvalio.ags.ui.xvid

/** Chụp hình item cho sheet hiệu ứng hình (không ghi đè). */
fun chupHinhHieuUng(m: AgsvSuaCloud, id: String) = m.engine.chupItem(m.duAn, id)
