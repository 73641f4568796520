/*
 * A no-argument callback that unblocks n: each call launches a coroutine in scope that removes
 * entries with n's id from ds.
 */
package com.selvalio.ags.ui.xom

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.diag.AppToast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bỏ chặn: bỏ người dùng khỏi list. Mock: client-only. */
private class XomRemoveNguoiChanAction(
    private val scope: CoroutineScope,
    private val mockMode: Boolean,
    private val n: XomNguoiChan,
    private val ctx: Context,
    private val session: AGSSession?,
    private val ds: MutableState<List<XomNguoiChan>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Mock mode skips the server and edits only the local list.
            if (mockMode) {
                ds.value = ds.value.filter { it.id != n.id }   // client-only
                AppToast.show("Đã bỏ chặn ${n.name}")
            } else {
                try {
                    // Needs a non-null session; if unblock throws, ds stays unchanged and error
                    // gets the message.
                    XomApi.unblock(ctx, session!!, n.id)
                    ds.value = ds.value.filter { it.id != n.id }
                } catch (e: Exception) { error.value = e.message }
            }
        }
    }
}
