package com.selvalio.ags.ui.speak

import android.media.MediaPlayer

/** Records the clip length and starts playback once the player is prepared. */
internal class PhatClipPreparedListener(private val me: ReplySpeaker, private val player: MediaPlayer) :
    MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // MediaPlayer reports duration in milliseconds, so 2500 ms is stored as 2.5 seconds.
        me.clipDuration = player.duration / 1000.0
        player.start()
    }
}
