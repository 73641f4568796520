package com.selvalio.ags.ui.chat.editor

/** Một điểm: toạ độ màn hình (px) hoặc toạ độ theo ảnh (0..1), tuỳ chỗ dùng. */
data class Pt(val x: Float, val y: Float)
