package com.selvalio.ags.ui.view

import com.selvalio.ags.net.HostClient

import java.io.File

// Tai file ve dest; loi nem ra cho noi goi xu ly.
internal suspend fun downloadFile(client: HostClient, rel: String, dest: File) { client.download(rel, dest) }
