/*
 * Re-runs extraction for each given media block, fetching the file, asking for its text and
 * logging a begin and finish entry around each attempt. When an attempt returns no error, its text
 * is saved as the transcript of the block at that index in the note.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.QNAsk
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNExtractLog
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.net.QuickNoteMedia
import com.selvalio.ags.net.QuickNotesClient

/** Bóc lại the given media blocks and return the still-failed count. */
internal suspend fun reExtractFailedCount(
    context: Context,
    session: AGSSession,
    media: List<IndexedValue<QNBlock>>,
    target: ConvTarget,
    full: QNoteFull
): Int {
    val client = QuickNotesClient(context, session)
    var bad = 0
    for ((idx, b) in media) {
        val r = runCatching {
            val (mc, mcard) = QNExtractLog.machine(context, session, target)
            QNExtractLog.begin(b.fileId, mc, mcard)
            val res = QNAsk.extract(
                context, session, target,
                QuickNoteMedia.fetch(context, session, b.fileId), b.kind
            )
            QNExtractLog.finish(b.fileId, res) { t -> NoteDeleteQueue.friendly(t) }
            val done = res.error == null
            // idx comes from the IndexedValue, so it is the block's position within the note, not
            // its place in media.
            if (done) client.setTranscript(full.id, idx, res.text)
            done
        }.onFailure {
            // A thrown attempt still gets a finish entry, with empty text and a friendly error
            // message.
            QNExtractLog.finish(
                b.fileId,
                QNAsk.Result("", NoteDeleteQueue.friendly(it.message))
            )
        }
        // A thrown attempt gives null and an error result gives false, so both count; for example,
        // three blocks where one throws and one errors return 2.
        if (r.getOrNull() != true) bad++
    }
    return bad
}
