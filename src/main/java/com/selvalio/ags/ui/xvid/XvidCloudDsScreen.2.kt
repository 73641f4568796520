package com.selvalio.ags.ui.xvid

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.diag.AppToast

// Accessors for the state holders of AgsvCloudDsView.
private fun getDs(ds: MutableState<List<AgsvCloudDs.Hang>>): List<AgsvCloudDs.Hang> {
    return ds.value
}

private fun setDs(ds: MutableState<List<AgsvCloudDs.Hang>>, list: List<AgsvCloudDs.Hang>) {
    ds.value = list
}

private fun getTrang(trang: MutableState<XvidDsTrang>): XvidDsTrang {
    return trang.value
}

private fun setTrang(trang: MutableState<XvidDsTrang>, value: XvidDsTrang) {
    trang.value = value
}

private fun getMo(mo: MutableState<AgsvCloudDs.Hang?>): AgsvCloudDs.Hang? {
    return mo.value
}

private fun setMo(mo: MutableState<AgsvCloudDs.Hang?>, hang: AgsvCloudDs.Hang?) {
    mo.value = hang
}

private fun getHoiTen(hoiTen: MutableState<Boolean>): Boolean {
    return hoiTen.value
}

private fun setHoiTen(hoiTen: MutableState<Boolean>, z: Boolean) {
    hoiTen.value = z
}

internal fun getTenMoi(tenMoi: MutableState<String>): String {
    return tenMoi.value
}

private fun setTenMoi(tenMoi: MutableState<String>, s: String) {
    tenMoi.value = s
}

private fun getDangTao(dangTao: MutableState<Boolean>): Boolean {
    return dangTao.value
}

private fun setDangTao(dangTao: MutableState<Boolean>, z: Boolean) {
    dangTao.value = z
}

private fun getRefreshing(refreshing: MutableState<Boolean>): Boolean {
    return refreshing.value
}

internal fun setRefreshing(refreshing: MutableState<Boolean>, z: Boolean) {
    refreshing.value = z
}

/** Tải danh sách project từ API cloud. */
internal suspend fun tai(
    session: AGSSession, trang: MutableState<XvidDsTrang>, ctx: Context,
    ds: MutableState<List<AgsvCloudDs.Hang>>
) {
    // Only a signed-out session with XvidCloud.thu null stops here; if thu is set, the request
    // goes ahead without sign-in.
    if (XvidCloud.thu == null && !session.isSignedIn()) {
        trang.value = XvidDsTrang.Loi("Chưa đăng nhập AGS — đăng nhập ở tab Cá nhân rồi quay lại.")
        return
    }
    // Any exception while building the request is shown as an invalid cloud address, and nothing
    // is sent.
    val rq = runCatching {
        XvidCloud.req(ctx, session, "GET", "api/app/xvid/projects", "3")
    }.getOrElse {
        trang.value = XvidDsTrang.Loi("Địa chỉ cloud không hợp lệ."); return
    }
    // Every response code sets the page state through tuMa, but the list is replaced only on 200,
    // so other codes keep the previous list. An exception from send is shown as a connection
    // error.
    runCatching { XvidCloud.send(session, rq) }.fold(
        onSuccess = { r ->
            trang.value = XvidDsTrang.tuMa(r.code)
            if (r.code == 200) ds.value = AgsvCloudDs.phanTich(r.body)
        },
        onFailure = { e -> trang.value = XvidDsTrang.Loi(XvidDsTrang.matKetNoi(e)) }
    )
}

/** Mở dự án để sửa; báo nếu dự án đang được mở để sửa. */
internal fun moDuAn(phien: AgsvCloudDs.PhienSua, mo: MutableState<AgsvCloudDs.Hang?>, h: AgsvCloudDs.Hang) {
    // When phien.mo refuses the pid, only a toast is shown and mo keeps its current value.
    if (!phien.mo(h.pid)) { AppToast.show("Dự án này đang mở để sửa"); return }
    mo.value = h
}
