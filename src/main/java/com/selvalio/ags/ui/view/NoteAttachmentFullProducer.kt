/*
 * Acts as a produceState producer for the 1600 bitmap variant: it runs NoteAttachmentFullBitmap on
 * Dispatchers.IO and writes the result, null included, into the state once.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NoteAttachmentFullProducer(
    private val ctx: Context,
    private val session: AGSSession,
    private val b: QNBlock,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<Bitmap?>) {
        // The write happens back in the producer's own context after withContext returns.
        scope.value = withContext(Dispatchers.IO) { NoteAttachmentFullBitmap(ctx, session, b)() }
    }
}
