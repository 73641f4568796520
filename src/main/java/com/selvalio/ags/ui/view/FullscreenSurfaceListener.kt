/*
 * Plays the file at st.path on a TextureView. The Surface and MediaPlayer live in the shared
 * FullscreenPlayerState, so each new texture replaces both, and destroying the texture releases
 * both.
 */
package com.selvalio.ags.ui.view

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

/** SurfaceTextureListener gắn video [FullscreenPlayerState.path] vào surface của [st]; hủy surface thì dừng và giải phóng player. */
private class FullscreenSurfaceListener(private val st: FullscreenPlayerState) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
        // The old surface and player are released first, so a re-created texture does not leave
        // them open.
        st.surface?.release(); st.surface = Surface(s)
        st.mp?.release(); st.mp = null
        val p = MediaPlayer()
        // Playback starts only once async preparing is done. If any setup step throws, the player
        // is released and st.mp stays null.
        try { p.setSurface(st.surface); p.setDataSource(st.path); p.setOnPreparedListener { it.start() }; p.prepareAsync(); st.mp = p } catch (e: Exception) { p.release() }
    }
    override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean { runCatching { st.mp?.stop() }; st.mp?.release(); st.mp = null; st.surface?.release(); st.surface = null; return true }
    override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
}
