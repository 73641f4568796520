package com.selvalio.ags.ui.chat

import com.selvalio.ags.net.HostClient

/** Đẩy cấu hình Remote Inject (bật/tắt + danh sách cộng sự). Trả Remote từ host. */
suspend fun pushRemoteInject(client: HostClient, convId: Int, enabled: Boolean, collab: List<String>): HostClient.Remote =
    client.setRemoteInject(convId, enabled, collab)
