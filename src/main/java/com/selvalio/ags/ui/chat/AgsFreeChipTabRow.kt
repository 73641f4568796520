/*
 * Helpers for a chat screen's rule controls: a two-button segmented tab row, haptic wrappers for
 * change actions, and rule deletion and reload. Screen state is passed in as MutableState holders
 * shared with the caller, and each async action is launched in the caller's CoroutineScope.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Deletes the rule on the host (failures are ignored), then reloads the lists.
private suspend fun xoaLuat(
    client: HostClient,
    debugSeed: Boolean,
    heThongDelegate: MutableState<List<String>>,
    dsDelegate: MutableState<List<AgsFreeLuat>>,
    id: String
) {
    // The POST runs on the IO dispatcher so the caller's thread is not blocked, and runCatching
    // swallows any exception so the reload below still runs.
    withContext(Dispatchers.IO) {
        runCatching { client.rawPost("api/ags-free/luat/xoa",
            JSONObject().put("id", id).toString()) }
    }
    // This runs only after the POST has returned or thrown.
    nap(debugSeed, client, heThongDelegate, dsDelegate)
}
@Composable
private fun SingleChoiceSegmentedButtonRowScope.tabRowContent(
    scope: CoroutineScope,
    debugSeed: Boolean,
    convId: String,
    client: HostClient,
    tabDelegate: MutableIntState,
    thuTuDelegate: MutableState<*>,
    hoTroPlaylistDelegate: MutableState<*>,
    playlistsDelegate: MutableState<*>,
    chonThemDelegate: MutableState<*>,
    loiTTDelegate: MutableState<*>
) {
    // The index i is both the tab value stored in tabDelegate and the position given to
    // itemShape(i, 2), so adding a label also means changing that count of 2.
    listOf("Cơ bản", "Nâng cao").forEachIndexed { i, lb ->
        SegmentedButton(
            selected = currentTab(tabDelegate) == i,
            onClick = {
                setCurrentTab(tabDelegate, i)
                // Switching to the advanced tab loads its data.
                if (i == 1) scope.launch {
                    // The load runs in the caller's scope, so it is cancelled with that scope, and
                    // every click on tab 1 starts another load.
                    loadAdvancedTab(debugSeed, convId, thuTuDelegate, hoTroPlaylistDelegate, playlistsDelegate, chonThemDelegate, loiTTDelegate, client)
                }
            },
            shape = SegmentedButtonDefaults.itemShape(i, 2),
            label = { Text(lb) },
        )
    }
}

/**
 * The haptic fires right away on the calling thread, before the action is launched.
 */
private fun hapticDoi(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    onDoi: Function2<*, *, *>,
    loiDelegate: MutableState<*>
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    scope.launch { runDoi(onDoi, loiDelegate) }
}

/**
 * Same as hapticDoi but launches runDoiAlt.
 */
private fun hapticDoiAlt(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    onDoi: Function2<*, *, *>,
    loiDelegate: MutableState<*>
) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    scope.launch { runDoiAlt(onDoi, loiDelegate) }
}

private fun reloadLuatAction(
    scope: CoroutineScope,
    l: AgsFreeLuat,
    client: HostClient,
    debugSeed: Boolean,
    heThongDelegate: MutableState<*>,
    dsDelegate: MutableState<*>
) {
    // Returns at once, and the reload runs later in the caller's scope.
    scope.launch { reloadLuat(l, client, debugSeed, heThongDelegate, dsDelegate) }
}
