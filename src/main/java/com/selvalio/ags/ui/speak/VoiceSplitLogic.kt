package com.selvalio.ags.ui.speak

import kotlin.math.sqrt

/**
 * Hằng số tách lát, tìm chỗ cắt và gom chữ.
 *
 * Không dùng `android.*` nên chạy được trên JVM thuần.
 */
object VoiceSplitLogic {

    /** Độ dài tối đa một lát (giây); phần còn lại dài hơn thì phải tìm chỗ cắt. */
    const val MAX_CHUNK_GIAY: Double = 50.0

    // Cửa tìm chỗ cắt, tính bằng giây từ đầu lát hiện tại.
    const val SPLIT_WIN_START_GIAY: Double = 45.0
    /**
     * The window surrounds MAX_CHUNK_GIAY, so a cut can land up to 5 s before or after the 50 s
     * mark.
     */
    const val SPLIT_WIN_END_GIAY: Double = 55.0

    // Block có RMS dưới ngưỡng này coi là im lặng.
    const val NGUONG_IM_RMS: Double = 0.012

    // Số block im lặng liên tiếp tối thiểu để thành quãng im (~1.2s với block 100ms).
    const val QUANG_IM_CAT_GIAY: Double = 1.2
    const val QUANG_IM_TOI_THIEU_BLOCK: Int = 12

    // Số block đệm giữ lại ở mỗi đầu vùng nói.
    const val DEM_BLOCK: Int = 2

    /**
     * Các vùng nói từ mảng RMS block: block có RMS < [nguongIm] liên tiếp
     * ≥ [quangImToiThieuBlock] là quãng im; mỗi vùng nói giữ thêm [demBlock]
     * block đệm ở hai đầu.
     */
    fun catQuangIm(
        rms: DoubleArray,
        quangImToiThieuBlock: Int = QUANG_IM_TOI_THIEU_BLOCK,
        demBlock: Int = DEM_BLOCK,
        nguongIm: Double = NGUONG_IM_RMS,
    ): List<IntRange> {
        val im = BooleanArray(rms.size) { rms[it] < nguongIm }
        val lanCat = ArrayList<IntRange>()
        var b = 0
        while (b < im.size) {
            if (im[b]) {
                var e = b
                while (e < im.size && im[e]) e++
                if (e - b >= quangImToiThieuBlock) lanCat.add(b until e)
                b = e
            } else b++
        }
        // With no long silence, an all-silent input gives no ranges. Otherwise one range covers
        // everything, with no trimming.
        if (lanCat.isEmpty()) return if (im.all { it }) emptyList() else listOf(0 until im.size)
        val out = ArrayList<IntRange>()
        var dauVung = 0
        // The empty sentinel at im.size makes the region after the last silence get processed.
        for (vung in lanCat + listOf(im.size until im.size)) {
            val vs = dauVung; val ve = vung.first; dauVung = vung.last + 1
            if (ve <= vs) continue
            var first = -1; var last = -1
            for (i in vs until ve) if (!im[i]) { if (first < 0) first = i; last = i }
            if (first < 0) continue
            // Padding is clamped to the region, so it never reaches into a long silence. Example:
            // speech in 0..4, silence in 5..19, speech in 20..29 gives 0 until 5 and 20 until 30.
            val a = maxOf(vs, first - demBlock)
            val c = minOf(ve, last + 1 + demBlock)
            if (c > a) out.add(a until c)
        }
        return out
    }

    fun rms(samples: FloatArray, offset: Int = 0, count: Int = samples.size - offset): Double {
        if (count <= 0) return 0.0
        var sum = 0.0
        val end = minOf(samples.size, offset + count)
        val n = end - offset
        if (n <= 0) return 0.0
        for (i in offset until end) {
            val v = samples[i].toDouble(); sum += v * v
        }
        return sqrt(sum / n)
    }

    fun rmsInt16(pcm: ByteArray, offsetBytes: Int, frameCount: Int): Double {
        if (frameCount <= 0) return 0.0
        var sum = 0.0
        var o = offsetBytes
        for (i in 0 until frameCount) {
            if (o + 1 >= pcm.size) break
            // The low byte is masked to stop sign extension, and the high byte carries the sign.
            val s = ((pcm[o + 1].toInt() shl 8) or (pcm[o].toInt() and 0xff)).toShort().toInt()
            val v = s / 32768.0; sum += v * v; o += 2
        }
        return sqrt(sum / frameCount)
    }

    /** Dải khung: khung bắt đầu và số khung. */
    data class FrameRange(val from: Long, val count: Long)

    /** Dải khung nói từ mảng RMS block 100ms; rỗng khi không có dữ liệu. */
    fun speechRangesFromRmsBlocks(rmsBlocks: DoubleArray, sampleRate: Int, totalFrames: Long): List<FrameRange> {
        if (totalFrames <= 0L || sampleRate <= 0 || rmsBlocks.isEmpty()) return emptyList()
        /**
         * A block is 100 ms, for example 1600 frames at 16000 Hz, with a minimum of 1.
         */
        val blockFrames = maxOf(1L, (sampleRate * 0.1).toLong())
        val ranges = catQuangIm(rmsBlocks)
        if (ranges.isEmpty()) return emptyList()
        val out = ArrayList<FrameRange>()
        for (r in ranges) {
            val from = (r.first * blockFrames).coerceAtLeast(0L)
            // The final block can overrun the end, so it is clipped to totalFrames.
            val to = minOf(totalFrames, (r.last + 1L) * blockFrames)
            if (to > from) out.add(FrameRange(from, to - from))
        }
        return out
    }

    /**
     * Vị trí frame tuyệt đối kế tiếp để cắt tính từ offset (hoặc null = phần còn lại ≤ ngưỡng, không cắt):
     * chọn block có RMS nhỏ nhất trong cửa tìm chỗ cắt.
     */
    fun nextSplitCut(
        rmsOfBlock: (startFrame: Long, blockFrames: Long) -> Double?,
        sampleRate: Int,
        totalFrames: Long,
        offset: Long,
    ): Long? {
        val maxChunk = (sampleRate * MAX_CHUNK_GIAY).toLong()
        if (totalFrames - offset <= maxChunk) return null
        var cut = offset + maxChunk
        val wFrom = offset + (sampleRate * SPLIT_WIN_START_GIAY).toLong()
        val wTo = minOf(totalFrames, offset + (sampleRate * SPLIT_WIN_END_GIAY).toLong())
        if (wTo > wFrom) {
            val block = maxOf(1L, (sampleRate * 0.1).toLong())
            var bestPos = wFrom; var bestRms = Double.MAX_VALUE
            var pos = wFrom
            // Only whole blocks inside the window are tested. Null RMS values are skipped, and
            // ties keep the earliest block. If every value is null, the cut falls at wFrom.
            while (pos + block <= wTo) {
                val r = rmsOfBlock(pos, block)
                if (r != null && r < bestRms) { bestRms = r; bestPos = pos }
                pos += block
            }
            cut = bestPos
            if (cut <= offset) cut = offset + maxChunk
        }
        return cut
    }

    /**
     * Gom các đoạn chữ nhận dạng dần thành câu; trả về toàn bộ chữ khi [nhan] được gọi với isFinal.
     */
    class GomChu {
        private val daChot = ArrayList<String>()
        private var hienTai = ""
        private var mocCuoi = 0.0

        fun nhan(text: String, dau: Double, cuoi: Double, isFinal: Boolean): String? {
            val moi = text.trim()
            if (moi.isNotEmpty()) {
                if (hienTai.isNotEmpty() && moi != hienTai) {
                    val noiTiep = moi.startsWith(hienTai) || hienTai.startsWith(moi)
                    // While mocCuoi is 0, no start time counts as a jump.
                    val nhayMoc = mocCuoi > 0 && dau > mocCuoi + 0.5
                    // A hypothesis that extends or shortens the current one replaces it. Otherwise
                    // the current text is committed.
                    if (noiTiep && !nhayMoc) { hienTai = moi; mocCuoi = maxOf(mocCuoi, cuoi) }
                    else { daChot.add(hienTai); hienTai = moi; mocCuoi = cuoi }
                } else { hienTai = moi; mocCuoi = maxOf(mocCuoi, cuoi) }
            }
            if (!isFinal) return null
            // State is not cleared after a final call.
            return (daChot + listOfNotNull(hienTai.ifEmpty { null })).joinToString(" ")
        }
    }
}
