package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

/** Cập nhật xemText bằng chuỗi nhận được. */
class PromptXemTextUpdater(
    private val xemText: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // Each string received replaces xemText through the shared setter.
        promptHistorySheetSetXemText(xemText, it)
    }
}
