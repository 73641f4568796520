package com.selvalio.ags.ui.xvid

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import kotlin.math.pow

/**
 * Chuyển màu sRGB ⇄ tuyến tính: [SangTuyenTinh] giải sRGB → tuyến tính trước các GlEffect chuyển cảnh, rồi
 * [VeSrgb] mã về sRGB sau cùng. Texture premultiplied nên bỏ nhân alpha trước khi đổi đường cong rồi nhân lại.
 * Shader là GLSL ES `100` thuần (`attribute`/`varying`) → dùng được cho BaseGlShaderProgram GLES2.
 */
object AgsvTuyenTinh {
    /**
     * Maps clip-space corners (−1..1) to texture coordinates (0..1), so the quad samples the whole
     * input frame.
     */
    private const val VERTEX_SHADER = """
attribute vec4 aFramePosition;
varying vec2 vTexSamplingCoord;
void main() { gl_Position = aFramePosition; vTexSamplingCoord = vec2(aFramePosition.x * 0.5 + 0.5, aFramePosition.y * 0.5 + 0.5); }
"""

    /**
     * Decoding does not clamp, but encoding clamps each channel to [0, 1] first, because GLSL pow
     * is undefined for negative bases. A pixel with alpha 0 becomes (0, 0, 0, 0).
     */
    private fun fragmentShader(sang: Boolean) = """
precision highp float;
uniform sampler2D uTexSampler;
varying vec2 vTexSamplingCoord;
float giai(float c) { return c <= 0.04045 ? c / 12.92 : pow((c + 0.055) / 1.055, 2.4); }
float ma(float l) { return l <= 0.0031308 ? l * 12.92 : 1.055 * pow(l, 1.0 / 2.4) - 0.055; }
void main() {
  vec4 p = texture2D(uTexSampler, vTexSamplingCoord);
  vec3 c = p.a > 0.0 ? p.rgb / p.a : vec3(0.0);   // texture premultiplied ⇒ bỏ nhân alpha trước khi đổi đường cong
  c = ${ if (sang) "vec3(giai(c.r), giai(c.g), giai(c.b))" else "vec3(ma(clamp(c.r, 0.0, 1.0)), ma(clamp(c.g, 0.0, 1.0)), ma(clamp(c.b, 0.0, 1.0)))" };
  gl_FragColor = vec4(c * p.a, p.a);
}
"""

    /** sRGB → tuyến tính. */
    object SangTuyenTinh : GlEffect {
        override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = Shader(true)
    }

    /** Tuyến tính → sRGB. */
    object VeSrgb : GlEffect {
        override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = Shader(false)
    }

    /**
     * The arguments request high-precision colour components and a texture pool of one. The higher
     * precision keeps linear values from banding between the two conversions.
     */
    private class Shader(sang: Boolean) : BaseGlShaderProgram(true, 1) {
        private val program = GlProgram(VERTEX_SHADER, fragmentShader(sang)).apply {
            setBufferAttribute("aFramePosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
        }
        /**
         * The output frame has the same size as the input.
         */
        override fun configure(inputWidth: Int, inputHeight: Int) = Size(inputWidth, inputHeight)
        override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
            program.use()
            program.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            program.bindAttributesAndUniforms()
            // Four vertices as a triangle strip cover the full normalized quad set up by
            // setBufferAttribute.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        }
        override fun release() { super.release(); program.delete() }
    }

    // Mã sRGB ⇄ tuyến tính phía CPU.
    fun giai(c: Double): Double = if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    /**
     * These use the same thresholds as the shader. Example: giai(0.5) ≈ 0.214 and ma(0.214) ≈ 0.5.
     */
    fun ma(l: Double): Double = if (l <= 0.0031308) 12.92 * l else 1.055 * l.pow(1.0 / 2.4) - 0.055
}
