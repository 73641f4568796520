package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.MutableState

/** Hàm mở một dự án trong danh sách qua moDuAn. */
fun xvidCloudDsMoDuAnSecond(
    phien: AgsvCloudDs.PhienSua,
    mo: MutableState<AgsvCloudDs.Hang?>,
): (AgsvCloudDs.Hang) -> Unit = { hang ->
    moDuAn(phien, mo, hang)
}
