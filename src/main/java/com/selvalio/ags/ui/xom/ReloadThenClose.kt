/*
 * Runs the same detail load as refreshDetail with every argument forwarded unchanged, but does not
 * touch a refreshing flag.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

/** Tải lại rồi báo [onChanged](false). */
internal suspend fun reloadThenClose(
    ctx: Context, session: AGSSession, box: XomBox, id: Long,
    onChanged: (Boolean) -> Unit, autoReactors: Boolean,
    seed: XomPost, detail: MutableState<XomDetail?>, error: MutableState<String?>,
    daBao: MutableState<Boolean>, dsTha: MutableState<Boolean>,
    confirmDong: MutableState<Boolean>,
) {
    xomDetailScreenLoad(ctx, session, box, id, onChanged, autoReactors, seed, detail, error,
        daBao, dsTha, confirmDong)
    // This runs only after the load call returns, so it is the last onChanged call this function
    // makes.
    onChanged(false)
}
