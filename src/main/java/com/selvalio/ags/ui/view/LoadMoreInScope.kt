package com.selvalio.ags.ui.view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.UIQueueItem

/**
 * Tải thêm lịch sử trong coroutine scope.
 */
private suspend fun loadMoreInScope(
    conv: Int?, mockMode: Boolean,
    nextBefore: MutableState<String?>, loadingMore: MutableState<Boolean>,
    ctx: Context, session: AGSSession,
    recent: MutableState<List<UIQueueItem>>, supportsPaging: MutableState<Boolean>,
    target: ConvTarget, openError: MutableState<String?>
) = fileViewerScreenLoadMore(conv, nextBefore, loadingMore, ctx, session, recent, supportsPaging, target, openError)
