package com.selvalio.ags.ui.view

import com.selvalio.ags.net.HostClient

/** Đọc nội dung thô của một .jsonf từ host. */
private suspend fun readRawForm(client: HostClient, path: String): String? = client.formRead(path)
