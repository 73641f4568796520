package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState

import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.str

// Đọc title/session_id từ `conversation_info` và cwd qua `projects()` theo
// project_id; mỗi lần đọc bọc runCatching riêng, lỗi thì bỏ qua. Affix + safe mode
// đọc làm baseline (loaded*); lỗi khi đọc → báo lỗi, chỉ còn đổi tên được.
internal suspend fun loadConvSettings(
    item: GearItem.Conv,
    client: HostClient,
    nameState: MutableState<String>,
    sessionIdState: MutableState<String>,
    cwdState: MutableState<String>,
    affixState: MutableState<HostClient.Affix?>,
    safeState: MutableState<Boolean>,
    loadedAffixState: MutableState<HostClient.Affix?>,
    loadedSafeState: MutableState<Boolean>,
    settingsErrorState: MutableState<String?>,
): Result<Unit> {
    // Title replaces the name only if non-empty; session_id is always written. A failed read
    // changes neither.
    runCatching { client.conversationInfo(item.id) }.getOrNull()?.let { d ->
        d.str("title").takeIf { it.isNotEmpty() }?.let { nameState.value = it }
        sessionIdState.value = d.str("session_id")
    }
    // No projectId or no matching project leaves cwd unchanged.
    item.projectId?.let { pid ->
        runCatching { client.projects().firstOrNull { it.id == pid } }
            .getOrNull()
            ?.let { cwdState.value = it.cwd.orEmpty() }
    }
    return runCatching {
        affixState.value = client.affix("conv", item.id)
        safeState.value = client.safeMode(item.id)
        // Baseline copies only after both reads succeed; if safeMode throws, affixState is already
        // updated but loaded values are not.
        loadedAffixState.value = affixState.value
        loadedSafeState.value = safeState.value
    }.onFailure { e ->
        settingsErrorState.value =
            "Không đọc được cấu hình trên máy: ${e.message}. Chỉ đổi tên được."
    }
}
