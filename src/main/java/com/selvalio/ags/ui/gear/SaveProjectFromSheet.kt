/*
 * Gives the sheet's save action one entry point by passing every state holder, unchanged and in
 * the same order, to saveProject, which does the work and returns Unit.
 */
package com.selvalio.ags.ui.gear

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient

suspend fun saveProjectFromSheet(
    saving: MutableState<Boolean>,
    project: AGSProject,
    client: HostClient,
    name: MutableState<String>,
    loadError: MutableState<String>,
    affix: MutableState<HostClient.Affix?>,
    loadedAffix: MutableState<HostClient.Affix?>,
    haptic: HapticFeedback,
    toast: (String) -> Unit,
): Unit = saveProject(
    saving,
    project,
    client,
    name,
    loadError,
    affix,
    loadedAffix,
    haptic,
    toast,
)
