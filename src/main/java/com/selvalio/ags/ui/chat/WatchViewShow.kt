package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.chat.PtyBus

/** Shows the viewer whenever PtyBus emits a view-show event. */
internal suspend fun watchViewShow(showViewer: MutableState<Boolean>): Nothing = PtyBus.viewShow.collect { showViewer.value = true }
