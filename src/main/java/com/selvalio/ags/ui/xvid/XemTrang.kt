package com.selvalio.ags.ui.xvid

/** Trạng thái chế độ hiển thị. */
sealed class XemTrang {
    object Start : XemTrang()
    object Legacy : XemTrang()
    /**
     * Only Play carries data; Start and Legacy are singletons.
     */
    data class Play(val e: AgsvEngine) : XemTrang()
}
