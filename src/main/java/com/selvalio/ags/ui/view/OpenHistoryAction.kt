package com.selvalio.ags.ui.view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.UIQueueItem

import kotlinx.coroutines.CoroutineScope

// Hành động mở một mục lịch sử: gọi fileViewerScreenOpenHistory khi được nhấn.
private class OpenHistoryAction(private val item: UIQueueItem, private val conv: Int?, private val scope: CoroutineScope, private val mockMode: Boolean, private val opening: MutableState<Long>, private val openError: MutableState<String?>, private val target: ConvTarget, private val ctx: Context, private val session: AGSSession, private val showCatalog: MutableState<Boolean>) : () -> Unit { override fun invoke() { fileViewerScreenOpenHistory(conv, scope, mockMode, opening, openError, target, ctx, session, showCatalog, item) } }
