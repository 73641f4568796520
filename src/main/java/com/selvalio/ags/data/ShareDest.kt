package com.selvalio.ags.data

/** Đích gửi nội dung chia sẻ. */
enum class ShareDest { ASK, CHAT }
