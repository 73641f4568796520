package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.chat.ConvStream

/** Gọi moDangNhapMay; có lỗi thì hiện toast, sau đó tắt cờ đang mở đăng nhập. */
internal suspend fun checkDangNhapMay(
    stream: ConvStream,
    toast: MutableState<String?>,
    dangMoDn: MutableState<Boolean>
) {
    val loi = stream.moDangNhapMay()
    if (loi != null) toast.value = loi
    // Cleared whether or not an error string came back.
    dangMoDn.value = false
}
