package com.selvalio.ags.net

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Trả lời hộp xác nhận: resume continuation với lựa chọn của người dùng.
private class HoiDongYCallback(private val cont: CancellableContinuation<Boolean>) : (Boolean) -> Unit {
    override fun invoke(dongY: Boolean) {
        // A continuation resumes once; a second invoke throws IllegalStateException.
        cont.resume(dongY)
    }
}
