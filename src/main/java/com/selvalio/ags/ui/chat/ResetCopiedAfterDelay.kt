package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Sau 1,5 giây đặt lại trạng thái "đã copy" về false. */
suspend fun resetCopiedAfterDelay(copiedDelegate: MutableState<Boolean>) {
    // If the coroutine is cancelled during this wait, the flag stays true.
    delay(1500L)
    copiedDelegate.value = false
}
