package com.selvalio.ags.ui.chat

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// Đồng bộ cờ attach qua HostClient; lỗi được gói vào Result.
internal class DongBoAttach(private val ctx: Context, private val session: AGSSession, private val target: ConvTarget) :
    suspend (CoroutineScope) -> Result<AttachFlags.Ket?> {
    override suspend fun invoke(launchScope: CoroutineScope): Result<AttachFlags.Ket?> {
        // runCatching also traps CancellationException; it is rethrown so a cancelled sync
        // still propagates cancellation instead of returning a failed Result.
        return runCatching {
            AttachFlags.dongBo(
                ctx,
                HostClient(ctx, session, target)
            )
        }.onFailure { if (it is CancellationException) throw it }
    }
}
