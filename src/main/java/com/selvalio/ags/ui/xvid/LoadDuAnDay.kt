package com.selvalio.ags.ui.xvid

/** Mở [api] rồi lấy dữ liệu dự án đầy đủ. */
fun loadDuAnDay(api: AgsvSuaAPI): AgsvSuaAPI.DuAnDay { api.mo(); return api.duAnDay() }
