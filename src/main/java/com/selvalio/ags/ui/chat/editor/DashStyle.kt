package com.selvalio.ags.ui.chat.editor

/** Kiểu nét đứt: đầu tròn hay không và chuỗi khoảng nét/hở. */
data class DashStyle(val roundCap: Boolean, val intervals: List<Float>?)
