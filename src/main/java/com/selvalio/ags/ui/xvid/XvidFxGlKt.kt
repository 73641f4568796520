package com.selvalio.ags.ui.xvid

import androidx.media3.common.util.GlProgram

/** Chỉ đặt uniform khi chương trình có uniform đó. */
internal fun GlProgram.setFloatUniformIfPresent(name: String, v: Float) {
    // -1 means the shader lacks this uniform, so no value is set.
    if (getUniformLocation(name) != -1) setFloatUniform(name, v)
}
