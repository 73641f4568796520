package com.selvalio.ags.ui.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.ViewerCenter

// Kết quả của DisposableEffect: khi rời màn thì ẩn viewer; nếu người dùng chưa đóng
// và mục hiện tại là "form" thì ghi nó vào chỗ bung của cuộc trò chuyện.
internal class ViewerDisposeEffect(private val convKey: String?, private val userClosed: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        ViewerCenter.setViewerVisible(false)
        val cur = ViewerCenter.current
        // The viewer is always hidden first. Only a still-open "form" is saved, keyed by convKey;
        // a user close or a null convKey saves nothing.
        if (!userClosed.value && convKey != null && cur != null && cur.kind == "form") ViewerCenter.setChoBung(convKey, cur.key)
    }
}
