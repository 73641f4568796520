package com.selvalio.ags.ui.gear

import com.selvalio.ags.net.HostClient

// Khởi động lại = stop + start, nghỉ 1 giây giữa hai bước.
internal suspend fun restartConv(
    client: HostClient,
    item: GearItem.Conv,
) {
    // If stopConv throws, the sleep and startConv never run.
    client.stopConv(item.id)
    Thread.sleep(1000L)
    client.startConv(item.id)
}
