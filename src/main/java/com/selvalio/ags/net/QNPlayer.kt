package com.selvalio.ags.net

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException

/**
 * Phat media note bang MediaPlayer (android.media) — 1 file tai 1 luc.
 */
object QNPlayer {
    /** id cua note ĐANG phat (null = im) — Compose doc de hien o phat/dung (1 o phat tai 1 luc). */
    var playingId by mutableStateOf<String?>(null)
        private set
    private var mp: MediaPlayer? = null

    fun stop() {
        runCatching { mp?.release() }
        mp = null
        playingId = null
    }

    /** Dat file-note nay de phat; xong (completion) tu tat + xa id. Dat 1 cai khac → cai cu tu dung. */
    @Throws(IOException::class)
    fun play(fileId: String, file: File) {
        stop()
        val p = MediaPlayer()
        try {
            p.setDataSource(file.path)
            // The identity check keeps a late completion from an older player from stopping a
            // newer one.
            p.setOnCompletionListener { if (mp === p) stop() }
            p.prepare()
            p.start()
            // State is set only after start succeeds, so a failed prepare leaves nothing marked as
            // playing.
            mp = p
            playingId = fileId
        } catch (e: Exception) {
            runCatching { p.release() }
            throw e // noi goi tu xu ly loi
        }
    }
}
