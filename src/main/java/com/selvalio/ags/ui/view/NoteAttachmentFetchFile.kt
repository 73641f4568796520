/*
 * Wraps one block's media fetch as a no-argument suspend function that returns
 * QuickNoteMedia.fetch's file for the block's fileId, letting any exception propagate to the
 * caller.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QuickNoteMedia
import java.io.File

internal class NoteAttachmentFetchFile(
    private val ctx: Context,
    private val session: AGSSession,
    private val b: QNBlock,
) : suspend () -> File {
    override suspend operator fun invoke(): File =
        QuickNoteMedia.fetch(ctx, session, b.fileId)
}
