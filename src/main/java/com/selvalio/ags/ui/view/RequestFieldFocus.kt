package com.selvalio.ags.ui.view

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Chờ 150ms rồi xin focus cho ô; lỗi khi xin focus thì bỏ qua. */
private suspend fun requestFieldFocus(fr: FocusRequester) { delay(150); runCatching { fr.requestFocus() } }
