package com.selvalio.ags.ui.view

/**
 * Ghi chú mà trang gửi qua cầu [AgsGhiChu] tới màn đang nhận: màn chat [bind] một handler và gỡ
 * bằng `bind(null)`; ghi chú đến khi chưa có handler được giữ lại và giao ngay khi bind.
 */
object AgsGhiChuBus {
    private var handler: ((String) -> Unit)? = null
    private val pending = ArrayList<String>()

    @Synchronized fun emit(text: String) {
        handler?.invoke(text) ?: pending.add(text)
    }

    @Synchronized fun bind(h: ((String) -> Unit)?) {
        handler = h
        if (h != null) { pending.forEach(h); pending.clear() }
    }
}
