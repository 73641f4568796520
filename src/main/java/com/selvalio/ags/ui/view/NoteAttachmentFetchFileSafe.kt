/*
 * Performs the same fetch of the block's file by fileId as a no-argument suspend function, except
 * that runCatching turns any thrown exception into a null result instead.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QuickNoteMedia
import java.io.File

internal class NoteAttachmentFetchFileSafe(
    private val ctx: Context,
    private val session: AGSSession,
    private val b: QNBlock,
) : suspend () -> File? {
    override suspend operator fun invoke(): File? = runCatching {
        QuickNoteMedia.fetch(ctx, session, b.fileId)
    }.getOrNull()
}
