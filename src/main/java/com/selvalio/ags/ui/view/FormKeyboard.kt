/*
 * Pure keyboard-avoidance geometry over any consistent coordinate system, with no shared state
 * between calls. keyboardVisible judges whether a keyboard end frame counts as shown, and
 * visibleBottom gives the usable bottom edge. followRect picks the rectangle to keep in view, and
 * scrollTarget turns it into a scroll distance. clampedOffset and shortfall bound a scroll against
 * its limits, while areaHeight separately sizes auto-growing multi-line fields.
 */
package com.selvalio.ags.ui.view

/**
 * 输入法键盘规避的纯逻辑（无 Android 依赖）。
 * 计算可见区与 caret 的关系，得出需要卷动的距离。坐标系任取一致即可。
 */
object FormKeyboard {
  /** 轴对齐矩形。 */
  data class Rect(val minX: Float, val minY: Float, val width: Float, val height: Float) {
    val maxY: Float get() = minY + height

    /**
     * Positive dx/dy grow the rectangle outward on every side; for example, height 40 with dy 8
     * becomes 56, and minY moves up by 8.
     */
    fun inset(dx: Float, dy: Float): Rect = Rect(minX - dx, minY - dy, width + 2 * dx, height + 2 * dy)
  }

  /** 多行区高度；[scrolls] = 内容超出最大高度，需内部滚动。 */
  data class AreaHeight(val height: Float, val scrolls: Boolean)

  /**
   * 焦点 caret 相对可见区的卷动目标。
   * 0=位置合适 / >0=内容下移露出 caret 下沿 / <0=内容上移露出 caret 上沿。非有限坐标返回 0。
   */
  fun scrollTarget(caret: Rect, visibleTop: Float, keyboardTop: Float, margin: Float): Float {
    if (!caret.minY.isFinite() || !caret.maxY.isFinite() || !visibleTop.isFinite() || !keyboardTop.isFinite()) return 0f
    val kbTop = keyboardTop - margin
    /**
     * The bottom edge is checked first, so a caret taller than the band yields a positive value.
     * For example, maxY 500, keyboardTop 480 and margin 10 give kbTop 470 and return 30.
     */
    if (caret.maxY > kbTop) return caret.maxY - kbTop
    val topPad = visibleTop + margin
    if (caret.minY < topPad) return caret.minY - topPad
    return 0f
  }

  /** 内容平移累加后钳制到 [minY, max(minY, maxY)]。 */
  fun clampedOffset(y: Float, delta: Float, minY: Float, maxY: Float): Float =
    (y + delta).coerceIn(minY, maxOf(minY, maxY))

  /**
   * 可见区底：frameMaxY 减去底部 inset；键盘开启时再收敛到键盘顶减 [barHeight] 之上。
   */
  fun visibleBottom(frameMaxY: Float, insetBottom: Float, keyboardTop: Float?, barHeight: Float): Float {
    val baseBottom = frameMaxY - maxOf(0f, insetBottom)
    // Negative inset or bar heights count as zero; with a keyboard, the higher of the two bottoms
    // wins.
    return keyboardTop?.let { minOf(baseBottom, it - maxOf(0f, barHeight)) } ?: baseBottom
  }

  /**
   * 跟随用的矩形：frame 向外扩 [pad]；若扩后高度加上下 [margin] 放得进可见区则用之，否则退回 caret。
   */
  fun followRect(frame: Rect, caret: Rect, pad: Float, visibleTop: Float, visibleBottom: Float, margin: Float): Rect {
    val inset = frame.inset(pad, pad)
    // For example, an expanded height of 100 with margin 10 needs a visible span of at least 120.
    return if (inset.height + 2 * margin <= visibleBottom - visibleTop) inset else caret
  }

  /**
   * 多行区自增高：内容高向上取整后钳到 [minLines, max(minLines, maxLines)] 行之间；超出最大高度时 scrolls=true。
   * 非有限/非正 lineHeight 时退回 minLines 行（lineHeight 非有限则固定 60）。
   *
   * @param content 实测内容高
   * @param lineHeight 行高
   * @param inset 内边距之和
   */
  fun areaHeight(content: Float, lineHeight: Float, inset: Float, minLines: Int = 2, maxLines: Int = 6): AreaHeight {
    if (!content.isFinite() || !lineHeight.isFinite() || lineHeight <= 0f) {
      return AreaHeight(if (lineHeight.isFinite()) minLines * lineHeight + inset else 60f, scrolls = false)
    }
    val minH = kotlin.math.ceil(minLines * lineHeight + inset)
    val maxH = kotlin.math.ceil(maxOf(minLines, maxLines) * lineHeight + inset)
    val want = kotlin.math.ceil(content)
    // For example, lineHeight 20, inset 16 and content 200.3 give minH 56, maxH 136 and want 201,
    // so h is 136 and scrolls is true.
    val h = want.coerceIn(minH, maxH)
    // +0.5: 容许边界上的亚像素误差，不因此判为需要内部滚动。
    return AreaHeight(h, want > maxH + 0.5f)
  }

  /** 从 offset 再卷 delta 后超出 maxY 的部分（未能由滚动消化的量）；非负。 */
  fun shortfall(offset: Float, delta: Float, maxY: Float): Float {
    if (!offset.isFinite() || !delta.isFinite() || !maxY.isFinite() || delta <= 0f) return 0f
    // A negative maxY is treated as 0; for example, offset 80, delta 40 and maxY 100 leave 20.
    return maxOf(0f, offset + delta - maxOf(0f, maxY))
  }

  /**
   * 键盘是否可见：endFrame 与屏幕相交高度至少 120，贴底（相差 ≤2 或越过屏底），且宽度不小于屏宽 90%。
   */
  fun keyboardVisible(endFrame: Rect, screen: Rect): Boolean {
    if (endFrame.width <= 0f || endFrame.height <= 0f || screen.width <= 0f) return false
    val left = maxOf(endFrame.minX, screen.minX)
    val top = maxOf(endFrame.minY, screen.minY)
    val right = minOf(endFrame.minX + endFrame.width, screen.minX + screen.width)
    val bottom = minOf(endFrame.maxY, screen.minY + screen.height)
    // Overlap is the vertical extent of the intersection, counted only when the rectangles also
    // overlap horizontally.
    val overlap = if (right > left && bottom > top) bottom - top else 0f
    if (overlap < 1f) return false
    val touchesBottom = kotlin.math.abs(endFrame.maxY - screen.maxY) <= 2f || endFrame.maxY > screen.maxY
    val wide = endFrame.width >= screen.width * 0.9f
    return touchesBottom && wide && overlap >= 120f
  }
}
