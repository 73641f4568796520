package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun setBung(
    scope: CoroutineScope,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    client: HostClient,
    agsSeq: AgsCodeLogic.BoDem,
    t: AgsCodeTask,
    bung: Boolean,
    pid: Int,
) {
    scope.launch {
        // Any failure of runBung, including the IO call throwing, takes the recovery path; the
        // request is not retried blindly on the old task.
        if (runCatching { withContext(Dispatchers.IO) { runBung(client, t, bung) } }.isFailure) {
            // Lỗi → tải lại trạng thái, rồi áp lại trên bản task mới nếu còn áp được
            refreshAgscode(agsSeq, pid, agscode, client)
            val moi = agscode[pid]?.tasks?.firstOrNull { it.id == t.id }
            if (moi != null && AgsCodeLogic.canApLai(moi, bung))
                // The result of this second attempt is ignored; the refresh below shows whatever
                // state the host ends up in.
                runCatching { withContext(Dispatchers.IO) { applyBung(client, moi, bung) } }
        }
        // Runs on both paths, so the map always ends with a fresh read after a toggle.
        refreshAgscode(agsSeq, pid, agscode, client)
    }
}

private suspend fun refreshAgscode(
    agsSeq: AgsCodeLogic.BoDem,
    pid: Int,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    client: HostClient,
) {
    // The number is taken before the fetch, so a slower earlier fetch that returns late cannot
    // overwrite a newer one.
    val n = agsSeq.bat(pid.toString())
    val st = withContext(Dispatchers.IO) { client.agscodeState(pid) }
    // Chỉ ghi khi chưa có lần tải nào mới hơn
    if (agsSeq.conMoi(pid.toString(), n)) agscode[pid] = st
}

/** Tải hội thoại của dự án. Lỗi mà chưa có danh sách → "Không tải được".
 *  Xong (thành công hay lỗi) thì tải agscode của dự án. */
fun loadConvs(
    scope: CoroutineScope,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    running: Set<Int>,
    convErr: SnapshotStateMap<Int, String>,
    client: HostClient,
    panelShownNow: State<Boolean>,
    recent: State<List<RecentChat>>,
    ctx: Context,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    p: AGSProject,
) {
    scope.launch {
        try {
            if (DebugHub.ntShot == "03") delay(12000)   // chế độ debug "03": trễ 12s
            val list = if (mockMode) mockConvs(p.id) else withContext(Dispatchers.IO) { client.conversations(p.id) }
            // Panel đang mở: sắp lại rồi lưu thứ tự
            val dung = if (panelShownNow.value) sortConvs(client, recent, list, running).also {
                // The key includes cacheKey and project id, so saved orders from different hosts
                // or projects never mix.
                OrderStore.save(ctx, "ags.home.convOrder." + client.cacheKey + "." + p.id, it.map { c -> c.id.toString() })
            } else orderConvs(client, ctx, running, recent, p.id, list)
            convs[p.id] = dung
            convErr.remove(p.id)
        } catch (e: Exception) {
            // Lỗi: giữ danh sách đã có; chưa có thì báo lỗi
            if (convs[p.id] == null) {
                convErr[p.id] = "Không tải được"
            }
        }
        // Outside the try, so agscode loads after success and after a caught error alike.
        loadAgscode(mockMode, scope, agsSeq, agscode, client, p.id)
    }
}
