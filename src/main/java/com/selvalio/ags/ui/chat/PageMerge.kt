package com.selvalio.ags.ui.chat

/** Kết-quả nạp-trang: list đã hợp-một + số phần-tử mới thật (sau dedup) vừa nạp. */
data class PageMerge<T>(val list: List<T>, val added: Int)
