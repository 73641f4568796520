package com.selvalio.ags.ui.view

import com.selvalio.ags.net.HostClient

/** Lưu bảng đã điền về host. */
private suspend fun saveFormRemote(client: HostClient, path: String, dataJson: String): String =
    client.formSave(path, dataJson)
