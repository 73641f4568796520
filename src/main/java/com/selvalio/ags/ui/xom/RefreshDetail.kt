/*
 * Runs xomDetailScreenLoad while holding a refreshing flag, so the screen can show that a reload
 * is in progress.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

internal suspend fun refreshDetail(
    refreshing: MutableState<Boolean>,
    ctx: Context, session: AGSSession, box: XomBox, id: Long,
    onChanged: (Boolean) -> Unit, autoReactors: Boolean,
    seed: XomPost, detail: MutableState<XomDetail?>, error: MutableState<String?>,
    daBao: MutableState<Boolean>, dsTha: MutableState<Boolean>,
    confirmDong: MutableState<Boolean>,
) {
    // Set before the load call and cleared only after that call returns.
    refreshing.value = true
    xomDetailScreenLoad(ctx, session, box, id, onChanged, autoReactors, seed, detail, error,
        daBao, dsTha, confirmDong)
    refreshing.value = false
}
