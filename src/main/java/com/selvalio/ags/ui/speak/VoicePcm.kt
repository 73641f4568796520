/*
 * Decodes the first audio track of a file into mono float samples using MediaExtractor and
 * MediaCodec, and writes a slice of such samples out as a 16-bit mono WAV file. Decoding feeds
 * compressed samples in and drains decoded bytes out in one loop until the end-of-stream flag
 * appears on the output side, then averages the channels of each frame. A format change reported
 * by the codec overrides the track's sample rate and channel count before the bytes are converted.
 */
package com.selvalio.ags.ui.speak

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

object VoicePcm {

    /** PCM đã trộn mono (tổng kênh / số kênh), 16-bit tầm [-1, 1]. */
    data class Decoded(val samples: FloatArray, val sampleRate: Int)

    /** Giải file âm thanh (track audio đầu tiên) ra PCM mono. */
    fun decodeToPcm(file: File): Decoded {
        val ext = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            ext.setDataSource(file.absolutePath)
            val track = (0 until ext.trackCount).firstOrNull {
                ext.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("không có audio track")
            ext.selectTrack(track)
            val format = ext.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: throw IllegalStateException("thiếu mime")
            var sr = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)

            // Stored in decoder so the finally block releases the codec if configure or start
            // throws.
            val codec = MediaCodec.createDecoderByType(mime).also { decoder = it }
            codec.configure(format, null, null, 0)
            codec.start()

            val outBytes = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    // The 10 ms timeout lets each pass go on to drain output instead of blocking
                    // on a full input queue.
                    val inIx = codec.dequeueInputBuffer(10_000)
                    if (inIx >= 0) {
                        val buf: ByteBuffer = codec.getInputBuffer(inIx)!!
                        val n = ext.readSampleData(buf, 0)
                        if (n < 0) {
                            // An empty buffer flagged end-of-stream tells the codec no input
                            // remains; the same flag later appears on an output buffer.
                            codec.queueInputBuffer(inIx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIx, 0, n, ext.sampleTime, 0)
                            ext.advance()
                        }
                    }
                }
                val outIx = codec.dequeueOutputBuffer(info, 10_000)
                if (outIx >= 0) {
                    if (info.size > 0) {
                        val out = codec.getOutputBuffer(outIx)!!
                        val chunk = ByteArray(info.size)
                        out.position(info.offset)
                        out.get(chunk)
                        outBytes.write(chunk)
                    }
                    codec.releaseOutputBuffer(outIx, false)
                    // The loop ends only when the end-of-stream flag appears on the output, so
                    // decoded frames the codec still holds are drained first.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                } else if (outIx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's real output rate and channel count can differ from the
                    // container's, and the frame size below depends on them.
                    val outFormat = codec.outputFormat
                    sr = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                }
            }
            // Clearing decoder keeps the finally block from releasing the codec a second time.
            codec.stop(); codec.release(); decoder = null

            val pcm = outBytes.toByteArray()
            // Assumes 16-bit interleaved output: 4000 bytes in stereo gives 4000 / 4 = 1000
            // frames, and any partial trailing frame is dropped.
            val frames = pcm.size / (channels * 2)
            val samples = FloatArray(frames)
            val bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until frames) {
                var acc = 0f
                // Reads the interleaved shorts of one frame in sequence; dividing by 32768 maps
                // them into [-1, 1).
                for (c in 0 until channels) acc += bb.short / 32768f
                samples[i] = acc / channels
            }
            return Decoded(samples, sr)
        } finally {
            decoder?.release()
            ext.release()
        }
    }

    /** Ghi mảng float mono ra WAV 16-bit PCM (có header chuẩn 44 byte). */
    fun writeWavMono16(samples: FloatArray, sampleRate: Int, from: Int, count: Int, dst: File) {
        // Clamps to the samples that exist: size 100, from 90, count 20 gives n = 10, and a from
        // past the end gives 0.
        val n = min(count, samples.size - from).coerceAtLeast(0)
        val dataBytes = n * 2
        RandomAccessFile(dst, "rw").use { file ->
            file.setLength(0L)
            // The RIFF size excludes its own 8-byte header, so it is 36 header bytes plus the
            // data.
            file.writeBytes("RIFF"); writeIntLE(file, 36 + dataBytes); file.writeBytes("WAVE")
            // The fmt chunk is 16 bytes long, with format 1 (integer PCM) and 1 channel.
            file.writeBytes("fmt "); writeIntLE(file, 16); writeShortLE(file, 1); writeShortLE(file, 1)
            // The byte rate is sampleRate * 2 and the block align is 2, because each mono frame is
            // one 16-bit sample.
            writeIntLE(file, sampleRate); writeIntLE(file, sampleRate * 2); writeShortLE(file, 2); writeShortLE(file, 16)
            file.writeBytes("data"); writeIntLE(file, dataBytes)
            val buffer = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until n) {
                // Values beyond ±1 saturate, so 1.5 becomes 49150 and is clamped to 32767.
                val s = (samples[from + i] * 32767f).toInt().coerceIn(-32768, 32767).toShort()
                buffer.putShort(s)
            }
            file.write(buffer.array())
        }
    }

    /**
     * Writes the bytes one at a time in little-endian order, because WAV needs that order and
     * RandomAccessFile.writeInt writes big-endian.
     */
    private fun writeIntLE(raf: RandomAccessFile, v: Int) {
        raf.write(v and 0xff)
        raf.write(v shr 8 and 0xff)
        raf.write(v shr 16 and 0xff)
        raf.write(v shr 24 and 0xff)
    }

    private fun writeShortLE(raf: RandomAccessFile, v: Int) {
        raf.write(v and 0xff)
        raf.write(v shr 8 and 0xff)
    }
}
