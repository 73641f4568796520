package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient

/** Tìm user cộng sự theo query hiện tại (đã trim). */
suspend fun searchCollabUsers(client: HostClient, queryDelegate: MutableState<String>): List<HostClient.CloudUser> =
    client.searchUsers(queryDelegate.value.trim())
