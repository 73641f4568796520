package com.selvalio.ags.ui.xvid

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Creates a new cloud project, reloads the list and opens the new project in the editor.
suspend fun AgsvCloudDsViewTaoMoi(dangTao: MutableState<Boolean>, ctx: Context, session: AGSSession, trang: MutableState<XvidDsTrang>, ds: MutableState<List<AgsvCloudDs.Hang>>, phien: AgsvCloudDs.PhienSua, mo: MutableState<AgsvCloudDs.Hang?>, ten: String) {
    // Guards against a second create while one is in flight; the finally block clears the flag on
    // every early return and on exceptions.
    if (dangTao.value) return
    dangTao.value = true
    try {
        val pid = AgsvTaoMoi.pidMoi()
        // Building and sending are wrapped separately so a build failure and a lost connection
        // show different toasts.
        val built = runCatching { XvidCloud.req(ctx, session, "PUT", "api/app/xvid/projects/$pid", "3", 0L, AgsvTaoMoi.thanPut(ten, com.selvalio.ags.net.DeviceId.current(ctx))) }
        if (built.isFailure) { com.selvalio.ags.ui.diag.AppToast.show("Không dựng được yêu cầu tạo mới"); return }
        val r = runCatching { XvidCloud.send(session, built.getOrThrow()) }
        if (r.isFailure) { com.selvalio.ags.ui.diag.AppToast.show("Mất kết nối — chưa tạo được video."); return }
        val resp = r.getOrThrow()
        // A non-null result is the error message for the response code; null means the create
        // succeeded.
        val loi = XvidDsTrang.taoKQ(resp.code)
        if (loi != null) { com.selvalio.ags.ui.diag.AppToast.show(loi); return }
        // Reloads the list before opening so the new project already appears in it.
        AgsvCloudDsViewTai(session, trang, ctx, ds)
        AgsvCloudDsViewMoDuAn(phien, mo, AgsvCloudDs.Hang(pid, AgsvTaoMoi.chuanTen(ten), 1L))
    } finally { dangTao.value = false }
}

fun AgsvCloudDsViewDong(phien: AgsvCloudDs.PhienSua, h: AgsvCloudDs.Hang, mo: MutableState<AgsvCloudDs.Hang?>) {
    phien.dong(h.pid)
    mo.value = null
}

fun AgsvCloudDsViewLamMoi(scope: CoroutineScope, refreshing: MutableState<Boolean>, session: AGSSession, trang: MutableState<XvidDsTrang>, ctx: Context, ds: MutableState<List<AgsvCloudDs.Hang>>) {
    scope.launch {
        refreshing.value = true
        AgsvCloudDsViewTai(session, trang, ctx, ds)
        refreshing.value = false
    }
}

@Composable
fun LazyItemScope.AgsvCloudDsViewItem(phien: AgsvCloudDs.PhienSua, ds: MutableState<List<AgsvCloudDs.Hang>>, mo: MutableState<AgsvCloudDs.Hang?>) {
    // Keyed on phien so the open callback stays the same across recompositions until the session
    // changes.
    DanhSach(ds.value, remember(phien) { { h: AgsvCloudDs.Hang -> AgsvCloudDsViewMoDuAn(phien, mo, h) } })
}

@Composable
private fun AgsvCloudDsViewSua(session: AGSSession, h: AgsvCloudDs.Hang, phien: AgsvCloudDs.PhienSua, mo: MutableState<AgsvCloudDs.Hang?>) {
    val pid = h.pid
    val onDong = remember(phien, h) { { phien.dong(h.pid); mo.value = null } }
    AgsvSuaView(session, pid, onDong)
}
