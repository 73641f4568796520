package com.selvalio.ags.ui.view

import com.selvalio.ags.net.HostClient

import java.io.File

// Tải `rel` từ host xuống `dest`.
private suspend fun downloadTo(client: HostClient, rel: String, dest: File) {
    // Failures from download propagate to the caller; nothing is caught.
    client.download(rel, dest)
}
