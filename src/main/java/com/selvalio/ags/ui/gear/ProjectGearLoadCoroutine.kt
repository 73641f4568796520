/*
 * Fills Compose state for editing a project. The name, working directory and conversation count
 * come from the host's project list, then the project's affix is loaded and copied into a loaded
 * snapshot.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

internal suspend fun ProjectGearLoadCoroutine(
    client: HostClient,
    project: AGSProject,
    nameState: MutableState<String>,
    cwdState: MutableState<String>,
    convCountState: MutableState<Int>,
    affixState: MutableState<HostClient.Affix>,
    loadedAffixState: MutableState<HostClient.Affix>,
    loadErrorState: MutableState<String>,
): Result<Unit> {
    // A failed listing or an unknown id leaves those fields unchanged.
    val discoveredProject =
        runCatching { client.projects().firstOrNull { it.id == project.id } }.getOrNull()
    if (discoveredProject != null) {
        nameState.value = discoveredProject.name
        cwdState.value = discoveredProject.cwd.orEmpty()
        convCountState.value = discoveredProject.convCount ?: 0
    }
    return runCatching {
        affixState.value = client.affix("project", project.id)
        loadedAffixState.value = affixState.value // snapshot "đã tải" lúc mở
    }.also {
        // Only an affix failure is returned and reported; the project lookup fails silently.
        it.onFailure {
            loadErrorState.value =
                "Không đọc được phần tinh chỉnh prompt: ${it.message}. Sửa tên vẫn được."
        }
    }
}
