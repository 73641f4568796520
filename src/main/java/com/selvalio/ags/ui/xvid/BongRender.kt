package com.selvalio.ags.ui.xvid

import androidx.compose.ui.graphics.asImageBitmap

/**
 * Vẽ cache bitmap bóng cho 1 keo phiên.
 */
internal fun renderBong(pt: PhanTuUI, cloud: AgsvSuaCloud, canh: Int, wi: Int, hi: Int) {
    val kk = pt.keo ?: return
    // The shadow bitmap is built once per drag and reused until bong is cleared.
    if (pt.bong == null) {
        itemCua(cloud, canh, kk.id)?.let { itH ->
            cloud.engine.veBong(itH, kk.hop, wi, hi)?.let { pt.bong = it.asImageBitmap() }
        }
    }
    pt.tinh = null // bỏ bản vẽ tĩnh của item khi đang kéo
}
