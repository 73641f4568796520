/*
 * Wraps scene drawing as a Media3 GL effect: the shader program stores the input size in
 * configure, then each drawFrame passes the input texture, that size, the value built by
 * AgsvFxMay.canh and the bound framebuffer to one AgsvFxMay, which is released together with the
 * program.
 */
package com.selvalio.ags.ui.xvid

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Hiệu ứng GL vẽ cảnh [AgsvHinh.Canh] lên từng khung hình;
 * thời gian trong cảnh = t - dau, kẹp trong [0, dai].
 */
class AgsvCanhHinh(
    private val dau: Double,
    private val dai: Double,
    private val h: AgsvHinh.Canh,
) : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram {
        return object : BaseGlShaderProgram(true, 1) {
            val may = AgsvFxMay()
            var w = 1; var hh = 1
            override fun configure(inputWidth: Int, inputHeight: Int): Size { w = inputWidth; hh = inputHeight; return Size(w, hh) }
            override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
                val t = presentationTimeUs / 1e6
                // Queries the framebuffer currently bound so chay receives that framebuffer id.
                val fbo = IntArray(1); GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbo, 0)
                // Frame index is t at 30 per second, rounded: t = 1.25 s gives 37.5, which rounds
                // to 38.
                may.chay(inputTexId, w, hh, AgsvFxMay.canh(h, min(max(0.0, t - dau), dai), (30 * t).roundToInt(), w, hh), fbo[0])
            }
            @Throws(VideoFrameProcessingException::class) override fun release() { super.release(); may.release() }
        }
    }
}
