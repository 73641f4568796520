package com.selvalio.ags.ui.view

import com.selvalio.ags.net.HostClient

/** Gửi bản nháp của form lên host; lỗi thì bỏ qua. */
private suspend fun saveFormDraft(client: HostClient, path: String, body: String) {
    // Failures are swallowed; callers cannot tell whether the draft reached the host.
    runCatching { client.formDraftSave(path, body) }
}
