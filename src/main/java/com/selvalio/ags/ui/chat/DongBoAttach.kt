package com.selvalio.ags.ui.chat

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope

// Đồng bộ cờ attach qua HostClient; lỗi được gói vào Result.
internal class DongBoAttach(private val ctx: Context, private val session: AGSSession, private val target: ConvTarget) :
    suspend (CoroutineScope) -> Result<AttachFlags.Ket?> {
    override suspend fun invoke(launchScope: CoroutineScope): Result<AttachFlags.Ket?> {
        // runCatching also traps CancellationException, so a cancelled sync returns a failed
        // Result instead of propagating cancellation.
        return runCatching {
            AttachFlags.dongBo(
                ctx,
                HostClient(ctx, session, target)
            )
        }
    }
}
