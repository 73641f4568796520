package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Cập nhật tập agentId đang có rest run; lỗi bị bỏ qua, giữ nguyên giá trị cũ.
private fun refreshRunning(
    scope: CoroutineScope,
    mockMode: Boolean,
    client: HostClient,
    restRunning: MutableState<Set<Int>>,
) {
    scope.launch {
        runCatching {
            val set = if (mockMode) {
                setOf(9002)
            } else {
                withContext(Dispatchers.IO) { loadRunning(client) }
            }
            // This is reached only on success, so any failure leaves the previous set in place.
            restRunning.value = set
        }
    }
}

/**
 * Reloads projects and the running set, then reloads conversations only for project ids already
 * present in convs. Ids that are no longer in the project list are skipped, and their entries stay
 * as they were.
 */
private fun reloadKnown(
    scope: CoroutineScope,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    refreshing: MutableState<Boolean>,
    err: MutableState<String?>,
    projects: MutableState<List<AGSProject>>,
    restRunning: MutableState<Set<Int>>,
    client: HostClient,
    running: Set<Int>,
    convErr: SnapshotStateMap<Int, String>,
    panelShownNow: State<Boolean>,
    recent: State<List<RecentChat>>,
    ctx: Context,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    loadedOnce: MutableState<Boolean>,
    pull: Boolean = false,                  // true khi người dùng kéo-để-làm-mới (để hiện vòng xoay)
) {
    scope.launch {
        if (pull) refreshing.value = true
        // A stale error is cleared up front. The catch sets it again only when the project list is
        // still empty.
        err.value = null
        try {
            if (mockMode) {
                projects.value = mockProjects()
                // Giả lập: agent 9002 có 1 run đang chạy.
                restRunning.value = setOf(9002)
            } else {
                // Projects load first. If this throws, the running set and conversations are not
                // refreshed in this pass.
                projects.value = withContext(Dispatchers.IO) { loadProjects(client) }
                // Lấy danh sách rest runs đang chạy, suy ra agentId đang chạy.
                restRunning.value = withContext(Dispatchers.IO) { loadRunning(client) }
            }
            // Chỉ tải lại conversations cho các đề tài ĐÃ được mở trước đó (giữ trạng thái mở); đề tài chưa mở giữ nguyên ⇒ không gọi API.
            convs.keys.toList().forEach { id ->
                projects.value.firstOrNull { it.id == id }?.let { p ->
                    loadConvs(scope, mockMode, convs, running, convErr, client, panelShownNow, recent, ctx, agsSeq, agscode, p)
                }
            }
        } catch (e: Exception) {
            // Chỉ báo lỗi nếu CHƯA có danh sách; đang có sẵn → giữ nguyên, không phá UX.
            if (projects.value.isEmpty()) err.value = "Không tải được"
        } finally { loadedOnce.value = true; refreshing.value = false }
    }
}

// Tải lại khi màn hình quay lại (ON_RESUME), nhưng chỉ sau khi đã tải xong lần đầu.
private fun DisposableEffectScope.reloadOnResumeEffect(
    lifecycle: Lifecycle,
    loadedOnce: MutableState<Boolean>,
    scope: CoroutineScope,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    refreshing: MutableState<Boolean>,
    err: MutableState<String?>,
    projects: MutableState<List<AGSProject>>,
    restRunning: MutableState<Set<Int>>,
    client: HostClient,
    running: Set<Int>,
    convErr: SnapshotStateMap<Int, String>,
    panelShownNow: State<Boolean>,
    recent: State<List<RecentChat>>,
    ctx: Context,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
): DisposableEffectResult {
    val obs = LifecycleEventObserver { _, ev ->
        if (ev == Lifecycle.Event.ON_RESUME && loadedOnce.value) {
            // Resume reloads use the default pull = false, so no spinner shows. The loadedOnce
            // check keeps a resume before the first load from starting a second, overlapping load.
            reloadKnown(
                scope, mockMode, convs, refreshing, err, projects, restRunning, client, running, convErr,
                panelShownNow, recent, ctx, agsSeq, agscode, loadedOnce,
            )
        }
    }
    lifecycle.addObserver(obs)
    // The observer is removed on dispose so a disposed screen stops reloading on resume.
    return onDispose { lifecycle.removeObserver(obs) }
}
