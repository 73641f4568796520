/*
 * Loads the block's image as a Bitmap through QuickNoteMedia.bitmap, passing 160 as the last
 * argument against 1600 in the full loader, and returns a null result unchanged.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import android.graphics.Bitmap
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QuickNoteMedia

internal class NoteAttachmentThumbBitmap(
    private val ctx: Context,
    private val session: AGSSession,
    private val b: QNBlock,
) : suspend () -> Bitmap? {
    override suspend operator fun invoke(): Bitmap? =
        QuickNoteMedia.bitmap(ctx, session, b.fileId, 160)
}
