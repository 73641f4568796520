package com.selvalio.ags.ui.chat

import com.selvalio.ags.net.HostClient

/** Đọc cấu hình Remote Inject của conv. */
suspend fun fetchRemoteInject(client: HostClient, convId: Int): HostClient.Remote =
    client.remoteInject(convId)
