/*
 * Re-encodes local media files into smaller copies in a cache subdirectory before upload. prepare
 * and compressForChat choose a path from the MIME type, which is either given or guessed from the
 * file extension. Images are decoded with subsampling, scaled to a 1280 px long edge, rotated from
 * EXIF and saved as JPEG. Audio runs through an extractor, decoder, mono and resample step, AAC
 * encoder and muxer loop. Video is handed to a media3 Transformer started on the main thread,
 * while the calling thread waits on a latch. Each output is a uniquely named temp file that the
 * caller receives; clearPrepDir deletes them all.
 */
package com.selvalio.ags.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.webkit.MimeTypeMap

import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Nén media phía máy khách TRƯỚC khi upload.
 *  - Ảnh: đoán trước kích thước rồi decode có sample (không nạp bản gốc
 *    vào heap — tránh OOM), cạnh dài ≤ 1280px, JPEG q=60, xoay theo EXIF.
 *  - Âm thanh: giải → mono 16 kHz → AAC 24 kbps (mọi định dạng input).
 *  - Video: cắt ≤ 60 s, shortSide(720, lẻ→chẵn), H.264 2 Mbps + AAC mono 64 kbps.
 *
 * Mọi thao tác dùng bộ nhớ tạm (MediaMuxer cần đường dẫn file). Lỗi → trả null.
 */
object QNMediaPrep {
    /**
     * Defaults for every compressor: 1280 px and quality 60 feed compressImage, the 16 kHz and 24
     * kbps pair feeds the AAC encoder in compressAudio, and the remaining values feed the
     * Transformer settings in trimVideo.
     */
    const val IMAGE_MAX_PIXEL = 1280
    const val IMAGE_QUALITY = 60
    const val AUDIO_RATE = 16_000
    const val AUDIO_BITRATE = 24_000
    const val VIDEO_SHORT_EDGE = 720
    const val VIDEO_BITRATE = 2_000_000
    const val VIDEO_AUDIO_RATE = 44_100
    const val VIDEO_AUDIO_BITRATE = 64_000
    const val VIDEO_IFRAME_INTERVAL_SEC = 2f
    /**
     * The clip length that prepare passes to trimVideo; compressForChat passes null instead, so
     * chat videos keep their full length.
     */
    const val VIDEO_MAX_SECONDS = 60.0
    private const val PREP_DIR = "qn-prep"
    // Chặn treo: nén audio và chờ Transformer tối đa 180 s.
    private const val TRANSFORM_TIMEOUT_SEC = 180L

    enum class Kind { AUDIO, IMAGE, VIDEO }

    /**
     * A non-null mime wins over the extension; otherwise the text after the last dot is lowercased
     * and looked up. For example, "Photo.JPG" gives "jpg", then image/jpeg, then IMAGE. A name
     * without a dot, or an unknown extension, gives an empty type and therefore null.
     */
    fun kindOf(name: String, mime: String? = null): Kind? {
        val m = (mime ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "").lowercase()
        return when {
            m.startsWith("video/") -> Kind.VIDEO
            m.startsWith("audio/") -> Kind.AUDIO
            m.startsWith("image/") -> Kind.IMAGE
            else -> null
        }
    }

    /**
     * Only shrinks and keeps the aspect ratio, and each side stays at least 1. Example: 4000x3000
     * gives s = 0.32, so the result is 1280x960; 800x600 comes back unchanged.
     */
    fun fitSize(w: Int, h: Int, maxPx: Int = IMAGE_MAX_PIXEL): Pair<Int, Int> {
        val mx = maxOf(w, h)
        if (mx <= maxPx) return w to h
        val s = maxPx.toDouble() / mx
        return max(1, Math.round(w * s).toInt()) to max(1, Math.round(h * s).toInt())
    }

    /**
     * The scale is capped at 1, so nothing is upscaled, and each side is rounded to an even number
     * of at least 2. Example: 1920x1080 gives scale 0.667 and 1280x720; 853x480 keeps scale 1, and
     * 853/2 = 426.5 rounds half-to-even to 426, giving 852x480. With a zero side, max(1, …) avoids
     * dividing by zero.
     */
    fun shortEdgeSize(w: Int, h: Int, shortEdge: Int = VIDEO_SHORT_EDGE): Pair<Int, Int> {
        val absW = abs(w)
        val absH = abs(h)
        val scale = minOf(1.0, shortEdge.toDouble() / max(1, minOf(absW, absH)))
        val ow = (Math.rint(absW * scale / 2.0) * 2.0).toInt().coerceAtLeast(2)
        val oh = (Math.rint(absH * scale / 2.0) * 2.0).toInt().coerceAtLeast(2)
        return ow to oh
    }

    private fun abs(n: Int) = if (n < 0) -n else n

    /**
     * Its result is used directly as BitmapFactory inSampleSize in compressImage.
     */
    fun sampleFor(w: Int, h: Int, maxPx: Int = IMAGE_MAX_PIXEL) =
        QuickNoteMedia.sampleSize(w, h, maxPx)

    /**
     * The normal orientation, mirrored and transposed tags, and unknown values all map to 0, so
     * only the three pure rotations are corrected.
     */
    fun exifDegrees(orientation: Int) = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    /**
     * Averages each interleaved frame into one sample, summing in Int so short values cannot
     * overflow. Integer division drops a trailing partial frame and truncates toward zero.
     * Example: stereo [100, 301, -5, -6] gives [200, -5].
     */
    fun toMono(pcm: ShortArray, channels: Int): ShortArray {
        if (channels <= 1) return pcm
        val n = pcm.size / channels
        return ShortArray(n) { i ->
            var s = 0
            for (c in 0 until channels) s += pcm[i * channels + c]
            (s / channels).toShort()
        }
    }

    /**
     * Returns null both when no track has a video/ MIME and when the first video track has no
     * rotation-degrees key.
     */
    fun videoRotation(formats: List<MediaFormat>): Int? =
        formats.firstOrNull { (it.getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/") }
            ?.let { if (it.containsKey("rotation-degrees")) it.getInteger("rotation-degrees") else null }

    /**
     * Strictly greater than, so a clip of exactly 60,000,000 µs is not reported as needing a trim.
     */
    fun needsTrim(durationUs: Long): Boolean = durationUs > 60_000_000L

    /** Nội suy tuyến tính. [process] trả mẫu mới,
     *  giữ trạng thái giữa các buffer để không mất mẫu ở ranh giới. */
    class LinearResampler(private val from: Int, private val to: Int) {
        /**
         * A fractional read position relative to the start of the next buffer; it lies in [-1,
         * step-1) after each call.
         */
        private var pos = 0.0
        /**
         * The final sample of the previous buffer, used when the position falls at index -1 so the
         * gap across a buffer boundary is interpolated too.
         */
        private var last = 0
        fun process(input: ShortArray): ShortArray {
            // Equal rates or an empty buffer pass through unchanged and leave pos and last
            // untouched.
            if (from == to || input.isEmpty()) return input
            // Input samples advanced per output sample; for example, 44100 to 16000 gives a step
            // of 2.75625.
            val step = from.toDouble() / to
            val out = ArrayList<Short>((input.size.toLong() * to / from).toInt() + 2)
            var p = pos
            // Stops before the last index because every output sample needs input[i + 1].
            while (p < input.size - 1) {
                val i = kotlin.math.floor(p).toInt()
                val a = if (i < 0) last else input[i].toInt()
                val b = input[i + 1].toInt()
                // Linear blend of a and b by the fractional part, truncated toward zero by toInt.
                out.add((a + (b - a) * (p - i)).toInt().toShort())
                p += step
            }
            // Carries the overshoot into the next call. Example: with 1024 inputs, if the loop
            // exits at p = 1025.1, the next buffer starts reading at 1.1.
            pos = p - input.size
            last = input.last().toInt()
            return out.toShortArray()
        }
    }

    /**
     * The mkdirs result is ignored; the same File is returned whether or not the directory already
     * existed.
     */
    fun prepDir(ctx: Context): File =
        File(ctx.cacheDir, PREP_DIR).apply { mkdirs() }

    /** Xoá các file tạm trong thư mục nén. */
    fun clearPrepDir(ctx: Context) {
        // Deletes only direct children and ignores failures; this also removes any output earlier
        // returned by prepare that the caller still holds.
        prepDir(ctx).listFiles()?.forEach { runCatching { it.delete() } }
    }

    /**
     * A nanosecond timestamp makes each name distinct, so concurrent outputs do not overwrite each
     * other in the shared directory.
     */
    private fun tmp(ctx: Context, ext: String) = File(prepDir(ctx), "qn-${System.nanoTime()}.$ext")

    /**
     * Nén [src] theo công thức chuẩn của kind.
     * Trả (fileNén, tênKếtQuả có đuôi mới) hoặc null nếu nén thất bại.
     * Chạy I/O nặng — gọi ngoài main thread.
     */
    fun prepare(ctx: Context, src: File, name: String, mime: String? = null): Pair<File, String>? = runCatching {
        // Any Throwable from the compressors, including the main-thread check and
        // InterruptedException, becomes null. The last extension is replaced: "memo.wav" becomes
        // "memo.m4a", and "memo" becomes "memo.m4a".
        when (kindOf(name, mime)) {
            Kind.IMAGE -> compressImage(ctx, src)?.let {
                it to name.substringBeforeLast('.', name) + ".jpg"
            }
            // Audio passes no maxSeconds, so its length is not limited here.
            Kind.AUDIO -> compressAudio(ctx, src)?.let {
                it to name.substringBeforeLast('.', name) + ".m4a"
            }
            Kind.VIDEO -> trimVideo(ctx, src, VIDEO_MAX_SECONDS)?.let {
                it to name.substringBeforeLast('.', name) + ".mp4"
            }
            null -> null
        }
    }.getOrNull()

    /** Như [prepare] nhưng chỉ nén ảnh và video (video không cắt độ dài); loại khác → null. */
    fun compressForChat(ctx: Context, src: File, name: String, mime: String? = null): Pair<File, String>? = runCatching {
        // Audio and unknown kinds fall through to null, and the video path passes null to
        // trimVideo, so no clipping is configured.
        when (kindOf(name, mime)) {
            Kind.IMAGE -> compressImage(ctx, src)?.let {
                it to name.substringBeforeLast('.', name) + ".jpg"
            }
            Kind.VIDEO -> trimVideo(ctx, src, null)?.let {
                it to name.substringBeforeLast('.', name) + ".mp4"
            }
            else -> null
        }
    }.getOrNull()

    // MARK: - Ảnh (decode có sample → không OOM; cạnh dài ≤1280; JPEG q60; xoay EXIF)
    @Throws(FileNotFoundException::class)
    fun compressImage(ctx: Context, src: File, maxPx: Int = IMAGE_MAX_PIXEL, quality: Int = IMAGE_QUALITY): File? {
        // The first pass reads only the header, so no pixels are allocated; an outWidth of zero or
        // less means the file could not be decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        if (bounds.outWidth <= 0) return null
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight, maxPx) }
        var bmp = BitmapFactory.decodeFile(src.path, opts) ?: return null
        // Scale chính xác về cạnh dài ≤ maxPx.
        val (w, h) = fitSize(bmp.width, bmp.height, maxPx)
        // Scaling with filtering runs only when the subsampled size still differs from the fitSize
        // target.
        if (w != bmp.width || h != bmp.height) bmp = Bitmap.createScaledBitmap(bmp, w, h, true)
        // Xoay theo EXIF (camera có thể lưu portrait kèm cờ xoay).
        val deg = runCatching {
            val o = ExifInterface(src.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            exifDegrees(o)
        }.getOrDefault(0)
        if (deg != 0) {
            val m = android.graphics.Matrix().apply { postRotate(deg.toFloat()) }
            // Rotation happens after scaling, so a smaller bitmap is rotated. A 90° or 270° turn
            // swaps width and height, but the long edge stays within maxPx.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        val out = tmp(ctx, "jpg")
        try {
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (e: Throwable) {
            // Removes a partial JPEG before rethrowing, so a failed write leaves nothing in the
            // prep directory.
            out.delete()
            throw e
        }
        return out
    }

    // MARK: - Âm thanh (mọi format → mono 16 kHz → AAC trong mp4, bitrate thấp)
    @Throws(IOException::class)
    fun compressAudio(ctx: Context, src: File, maxSeconds: Double? = null): File? {
        val ex = MediaExtractor().apply {
            // If setDataSource fails, the extractor is released before the error propagates.
            try { setDataSource(src.path) } catch (e: Throwable) { release(); throw e }
        }
        // Stops and releases the codecs that are already built, releases the extractor, then
        // rethrows. It does not touch the muxer, which is why the muxer-creation failure deletes
        // the output itself.
        fun abort(e: Throwable, vararg codecs: MediaCodec): Nothing {
            codecs.forEach { runCatching { it.stop() }; runCatching { it.release() } }
            ex.release(); throw e
        }
        // Uses the first audio/ track only; a file without one releases the extractor and returns
        // null.
        val track = (0 until ex.trackCount).firstOrNull {
            ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: run { ex.release(); return null }
        ex.selectTrack(track)
        val inFmt = ex.getTrackFormat(track)
        val dec = try { MediaCodec.createDecoderByType(inFmt.getString(MediaFormat.KEY_MIME)!!) } catch (e: Throwable) { abort(e) }
        try { dec.configure(inFmt, null, null, 0); dec.start() } catch (e: Throwable) { abort(e, dec) }

        // Mono AAC-LC at 16 kHz and 24 kbps; each encoder input buffer is asked to hold up to 16
        // KiB.
        val encFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AUDIO_RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }
        val enc = try { MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC) } catch (e: Throwable) { abort(e, dec) }
        try { enc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); enc.start() } catch (e: Throwable) { abort(e, dec, enc) }

        val out = tmp(ctx, "m4a")
        val mux = try { MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) } catch (e: Throwable) { out.delete(); abort(e, dec, enc) }
        var mTrack = -1; var muxStarted = false
        // Container values are used only until the decoder reports its real output format, which
        // replaces ch and the resampler.
        var ch = inFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val rate = inFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var resampler = LinearResampler(rate, AUDIO_RATE)
        val info = MediaCodec.BufferInfo(); val encInfo = MediaCodec.BufferInfo()
        var inDone = false; var decDone = false; var encInDone = false; var encDone = false
        var samples = 0L
        // Counted in 16 kHz output samples; for example, maxSeconds = 30 gives 480,000. A null
        // maxSeconds means no limit.
        val limit = if (maxSeconds != null) (maxSeconds * AUDIO_RATE).toLong() else Long.MAX_VALUE
        // A queue of resampled mono chunks; pendOffset is the read index inside the head chunk,
        // which lets one chunk span several encoder buffers.
        val pending = ArrayDeque<ShortArray>(); var pendOffset = 0
        val deadline = System.currentTimeMillis() + TRANSFORM_TIMEOUT_SEC * 1000

        // Stops the muxer only after start, since stop is what finalizes the MP4; release runs in
        // every case.
        fun releaseAll() {
            runCatching { dec.stop() }; runCatching { dec.release() }
            runCatching { enc.stop() }; runCatching { enc.release() }
            runCatching { if (muxStarted) mux.stop() }; runCatching { mux.release() }
            ex.release()
        }

        // Each pass gives every stage a 1 ms try, so feeding, decoding, encoding and muxing
        // advance in step; the loop ends only when the encoder emits end of stream.
        while (!encDone) {
            // On timeout, the partial output is deleted and null is returned instead of throwing.
            if (System.currentTimeMillis() > deadline) { out.delete(); releaseAll(); return null }
            try {
                // 1) nạp compressed vào decoder
                if (!inDone) {
                    val i = dec.dequeueInputBuffer(1_000)
                    if (i >= 0) {
                        val b = dec.getInputBuffer(i)!!
                        val n = ex.readSampleData(b, 0)
                        // A negative read means the source is exhausted, so an empty end-of-stream
                        // buffer is queued to the decoder.
                        if (n < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                        else { dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                // 2) lấy PCM, mono + resample → đệm
                if (!decDone) {
                    val o = dec.dequeueOutputBuffer(info, 1_000)
                    // A new resampler is built for the reported rate, which discards any
                    // interpolation state from the earlier one.
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = dec.outputFormat
                        // PCM không phải 16-bit (8-bit, float) không đọc được như
                        // mẫu short → coi như lỗi decode.
                        if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                && f.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                != android.media.AudioFormat.ENCODING_PCM_16BIT) {
                            releaseAll(); return null
                        }
                        val r = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        resampler = LinearResampler(r, AUDIO_RATE)
                    }
                    else if (o >= 0) {
                        val b = dec.getOutputBuffer(o)!!
                        // The view is limited to the valid region before being reinterpreted as
                        // native-order shorts.
                        b.position(info.offset); b.limit(info.offset + info.size)
                        val sb = b.order(ByteOrder.nativeOrder()).asShortBuffer()
                        val pcm = ShortArray(sb.remaining()); sb.get(pcm)
                        if (pcm.isNotEmpty()) pending.add(resampler.process(toMono(pcm, ch)))
                        // A buffer that carries the end-of-stream flag still has its samples
                        // queued before decoding is marked done.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) decDone = true
                        dec.releaseOutputBuffer(o, false)
                    }
                }
                // 3) nạp encoder theo buffer 16-bit (giới hạn số mẫu ghi được;
                //    hết đệm và decoder xong, hoặc chạm giới hạn → EOS)
                if (!encInDone) {
                    val i = enc.dequeueInputBuffer(1_000)
                    if (i >= 0) {
                        val b = enc.getInputBuffer(i)!!; b.clear()
                        var wrote = 0
                        // Copies from the queued chunks until the buffer is full, the queue is
                        // empty or the limit is reached; a 16 KiB buffer holds up to 8192 samples.
                        while (b.remaining() >= 2 && pending.isNotEmpty() && samples < limit) {
                            val cur = pending.peek()!!
                            val take = minOf(cur.size - pendOffset, b.remaining() / 2,
                                (limit - samples).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                            for(k in 0 until take) b.putShort(cur[pendOffset + k])
                            pendOffset += take; wrote += take
                            if (pendOffset >= cur.size) { pending.poll(); pendOffset = 0 }
                            samples += take
                            if (take == 0) break // chống lặp vô hạn khi không lấy thêm được mẫu
                        }
                        // The timestamp of the first sample in this buffer at 16 kHz; for example,
                        // after 8192 earlier samples it is 512,000 µs.
                        val pts = (samples - wrote) * 1_000_000L / AUDIO_RATE
                        // While more audio may still arrive, end of stream is sent only when the
                        // limit is reached. Once the decoder is done and the queue is empty, end
                        // of stream is sent even with zero bytes.
                        if (!decDone || pending.isNotEmpty()) {
                            if (samples >= limit) {
                                enc.queueInputBuffer(i, 0, wrote * 2, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                encInDone = true
                            } else
                                enc.queueInputBuffer(i, 0, wrote * 2, pts, 0)
                        } else {
                            enc.queueInputBuffer(i, 0, wrote * 2, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            encInDone = true
                        }
                    }
                }
                // 4) ghi mẫu đã mã hoá vào mux
                val eo = enc.dequeueOutputBuffer(encInfo, 1_000)
                if (eo == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer track can be added only once the encoder publishes its output
                    // format, so encoded buffers before that are not written.
                    mTrack = mux.addTrack(enc.outputFormat); mux.start(); muxStarted = true
                } else if (eo >= 0) {
                    val b = enc.getOutputBuffer(eo)!!
                    // Codec-config buffers are zeroed and skipped, since their data reaches the
                    // muxer through the track format.
                    if (encInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) encInfo.size = 0
                    if (encInfo.size > 0 && muxStarted) {
                        b.position(encInfo.offset); b.limit(encInfo.offset + encInfo.size)
                        mux.writeSampleData(mTrack, b, encInfo)
                    }
                    if (encInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) encDone = true
                    enc.releaseOutputBuffer(eo, false)
                }
            } catch (e: Throwable) {
                // Any codec or muxer error deletes the output and releases everything before
                // rethrowing.
                out.delete(); releaseAll()
                throw e
            }
        }
        // Không ra mẫu nào (vd nguồn rỗng): muxer sẽ ghi file hỏng
        if (!muxStarted || samples == 0L) { out.delete(); releaseAll(); return null }
        releaseAll()
        return out
    }

    // MARK: - Video (cắt ≤60s, shortSide 720 lẻ→chẵn, H.264 2Mbps + AAC mono 64k)
    @Throws(InterruptedException::class)
    fun trimVideo(ctx: Context, src: File, maxSeconds: Double? = VIDEO_MAX_SECONDS): File? {
        // A missing or empty source returns null before any thread or file work.
        if (!src.isFile || src.length() == 0L) return null
        // Blocking here on the main thread would deadlock, because the Transformer work is posted
        // to the main looper that would be waiting on the latch.
        check(android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            "trimVideo phải chạy ngoài main thread"
        }
        val app = ctx.applicationContext!!
        val out = tmp(app, "mp4")
        // Transformer cần chạy trên thread có Looper: dựng và start nó trên
        // main thread; thread gọi hàm chờ kết quả qua latch (onCompleted/onError).
        val transformerRef = java.util.concurrent.atomic.AtomicReference<androidx.media3.transformer.Transformer?>(null)
        var result: File? = null
        // Counted down exactly once by completion, by an export error, or by an exception during
        // setup.
        val done = java.util.concurrent.CountDownLatch(1)
        val error = java.util.concurrent.atomic.AtomicReference<Exception?>(null)
        fun runOnMain(): Boolean {
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            // A false result means the main looper did not accept the task, so no latch countdown
            // will come.
            val posted = handler.post {
            try {
                val mediaBuilder = androidx.media3.common.MediaItem.Builder()
                    .setUri(android.net.Uri.fromFile(src))
                // The end position is in milliseconds and is at least 1: 60.0 gives 60,000 ms. A
                // null limit means no clipping is configured.
                maxSeconds?.let { limit ->
                    mediaBuilder.setClippingConfiguration(
                        androidx.media3.common.MediaItem.ClippingConfiguration.Builder()
                            .setEndPositionMs((limit * 1000.0).toLong().coerceAtLeast(1L))
                            .build()
                    )
                }

                // Audio is resampled to 44.1 kHz by Sonic, then mixed down to mono with
                // constant-power matrices registered for one to six input channels.
                val processors = buildList {
                    add(androidx.media3.common.audio.SonicAudioProcessor().apply {
                        setOutputSampleRateHz(VIDEO_AUDIO_RATE)
                    })
                    val channelMixer = androidx.media3.common.audio.ChannelMixingAudioProcessor()
                    for (channelCount in 1..6) {
                        channelMixer.putChannelMixingMatrix(
                            androidx.media3.common.audio.ChannelMixingMatrix.createForConstantPower(channelCount, 1)
                        )
                    }
                    add(channelMixer)
                }
                val effects = androidx.media3.transformer.Effects(
                    processors,
                    listOf(androidx.media3.effect.Presentation.createForShortSide(VIDEO_SHORT_EDGE).copyWithUnsetSideRoundedTo(2))
                )
                val editedItem = androidx.media3.transformer.EditedMediaItem.Builder(mediaBuilder.build())
                    .setEffects(effects)
                    .build()
                // Video H.264 2 Mbps, giữ audio: AAC mono 64 kbps.
                val encoderFactory = androidx.media3.transformer.DefaultEncoderFactory.Builder(app)
                    .setRequestedVideoEncoderSettings(
                        androidx.media3.transformer.VideoEncoderSettings.Builder()
                            .setBitrate(VIDEO_BITRATE)
                            .setiFrameIntervalSeconds(VIDEO_IFRAME_INTERVAL_SEC)
                            .build()
                    )
                    .setRequestedAudioEncoderSettings(
                        androidx.media3.transformer.AudioEncoderSettings.Builder()
                            .setBitrate(VIDEO_AUDIO_BITRATE)
                            .build()
                    )
                    .build()
                val transformer = androidx.media3.transformer.Transformer.Builder(app)
                    .setVideoMimeType(androidx.media3.common.MimeTypes.VIDEO_H264)
                    .setAudioMimeType(androidx.media3.common.MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .addListener(object : androidx.media3.transformer.Transformer.Listener {
                        // Completion only releases the latch; success is judged afterwards from
                        // the error slot and the output file.
                        override fun onCompleted(composition: androidx.media3.transformer.Composition,
                                                 exportResult: ExportResult) { done.countDown() }
                        override fun onError(composition: androidx.media3.transformer.Composition,
                                             exportResult: androidx.media3.transformer.ExportResult,
                                             exportException: ExportException) {
                            error.set(exportException); done.countDown()
                        }
                    }).build()
                transformerRef.set(transformer)
                // The call returns at once, and the listener callbacks arrive later on this same
                // main thread.
                transformer.start(editedItem, out.absolutePath)
            } catch (e: Exception) {
                error.set(e); done.countDown()
            }
            }
            return posted
        }
        val posted = runOnMain()
        if (!posted) { out.delete(); return null }
        // Blocks the caller for up to 180 s; an interrupt during the wait propagates as
        // InterruptedException.
        val ok = done.await(TRANSFORM_TIMEOUT_SEC, TimeUnit.SECONDS)
        if (!ok) {
            // Quá hạn: huỷ Transformer trên chính thread đã tạo nó (main).
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                runCatching { transformerRef.get()?.cancel() }
            }
            out.delete()
            result = null
        } else if (error.get() != null || !out.isFile || out.length() == 0L) {
            out.delete(); result = null
        } else {
            result = out
        }
        return result
    }
}
