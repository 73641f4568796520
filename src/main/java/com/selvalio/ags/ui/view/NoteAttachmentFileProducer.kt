/*
 * Acts as a Compose produceState producer that loads a block's file through
 * NoteAttachmentFetchFileSafe and publishes it to the state, so a failed fetch shows up as null.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NoteAttachmentFileProducer(
    private val ctx: Context,
    private val session: AGSSession,
    private val b: QNBlock,
) : suspend (ProduceStateScope<File?>) -> Unit {
    override suspend operator fun invoke(scope: ProduceStateScope<File?>) {
        // withContext(Dispatchers.IO) keeps the fetch off the composition's dispatcher, and the
        // value is assigned once, after the fetch returns.
        scope.value = withContext(Dispatchers.IO) { NoteAttachmentFetchFileSafe(ctx, session, b)() }
    }
}
