/*
 * Wraps one AgsvLoc.Def as a Media3 GL effect. The shader program records the input size in
 * configure. Each drawFrame then hands the input texture to an AgsvFxMay, which draws into
 * whichever framebuffer is bound at that moment.
 */
package com.selvalio.ags.ui.xvid

import android.content.Context
import android.opengl.GLES20

import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

import kotlin.math.roundToInt

/**
 * Preview GL cua 1 hieu loc qua AgsvFxMay: shader xu ly frame hien tai,
 * ve vao framebuffer dang gan.
 */
@OptIn(UnstableApi::class)
class AgsvTongLoc(private val L: AgsvLoc.Def) : GlEffect {
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        object : BaseGlShaderProgram(true, 1) {
            val may = AgsvFxMay()
            var w = 1; var hh = 1
            override fun configure(inputWidth: Int, inputHeight: Int): Size {
                w = inputWidth; hh = inputHeight; return Size(inputWidth, inputHeight)
            }
            override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
                val ra = IntArray(1)
                // Reads the bound framebuffer id so AgsvFxMay renders into the target that Media3
                // set up for this frame.
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ra, 0)
                may.chay(inputTexId, w, hh,
                    listOf(AgsvFxMay.loc(L, 1.0, (presentationTimeUs / 1e6 * 30).roundToInt())), ra[0])
            }
            override fun release() { super.release(); may.release() }
        }
}
