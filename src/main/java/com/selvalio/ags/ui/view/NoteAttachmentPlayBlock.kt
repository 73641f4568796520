/*
 * Plays a block by first fetching its file on Dispatchers.IO, then handing the fileId and file to
 * QNPlayer.play on the caller's dispatcher, and reports failures through onToast.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NoteAttachmentPlayBlock(
    private val b: QNBlock,
    private val ctx: Context,
    private val session: AGSSession,
    private val onToast: Function1<String, Unit>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Any failure while fetching or starting playback, other than cancellation, shows a toast
        runCatching {
            val file = withContext(Dispatchers.IO) {
                NoteAttachmentFetchFile(ctx, session, b)()
            }
            QNPlayer.play(b.fileId, file)
        }.onFailure {
            // runCatching also catches coroutine cancellation; rethrowing it lets the scope cancel
            // normally instead of showing a toast for a play that was cancelled.
            if (it is CancellationException) throw it
            onToast("Không phát được ghi âm")
        }
    }
}
