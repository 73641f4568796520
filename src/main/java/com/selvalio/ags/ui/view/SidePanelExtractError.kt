/*
 * Runs one extraction for an audio file by recording which machine handles it, fetching the media,
 * asking for extraction of the given kind, and logging the outcome; on success it writes the text
 * into the mapped note's transcript.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.QNAsk
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNExtractLog
import com.selvalio.ags.net.QuickNoteMedia
import com.selvalio.ags.net.QuickNotesClient
import java.util.HashMap

/** Runs extraction for one file; logs it; returns an error message (null = ok). */
internal suspend fun sidePanelExtractError(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    audioId: String,
    kind: QNBlock.Kind,
    audioNote: HashMap<String, Pair<Long, Int>>,
): String? =
    runCatching {
        val client = QuickNotesClient(ctx, session)
        val host = QNExtractLog.machine(ctx, session, target)
        QNExtractLog.begin(audioId, host.first, host.second)
        val result = QNAsk.extract(
            ctx, session, target,
            QuickNoteMedia.fetch(ctx, session, audioId), kind)
        QNExtractLog.finish(audioId, result) { NoteDeleteQueue.friendly(it) }
        // On an extraction error the transcript is left untouched and the error text is returned.
        if (result.error != null) return@runCatching result.error
        // A file with no entry in audioNote is still extracted and logged, but nothing is written.
        audioNote[audioId]?.let { (note, idx) ->
            client.setTranscript(note, idx, result.text)
        }
        null
    }.getOrElse {
        // A thrown failure, such as one from the fetch or setTranscript, is logged as an empty
        // result with the friendly message, so the entry from begin still gets a finish.
        QNExtractLog.finish(audioId, QNAsk.Result("", NoteDeleteQueue.friendly(it.message)))
        NoteDeleteQueue.friendly(it.message)
    }
