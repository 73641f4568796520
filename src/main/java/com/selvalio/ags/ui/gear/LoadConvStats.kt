package com.selvalio.ags.ui.gear

import com.selvalio.ags.net.HostClient

// Đọc thống kê của conversation trên máy.
internal suspend fun loadConvStats(
    client: HostClient,
    item: GearItem.Conv,
): HostClient.Stats? =
    client.convStats(item.id)
