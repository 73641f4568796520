/*
 * Wraps an OkHttp request body so that writing it reports upload progress as a fraction from 0 to
 * 1; with no callback, bytes go straight to the sink uncounted.
 */
package com.selvalio.ags.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** Bọc RequestBody bất kỳ để báo tiến độ ghi. `onProgress` null
 *  → delegate thẳng (không đếm byte). */
class ProgressBody(
    private val delegate: RequestBody,
    private val onProgress: ((Float) -> Unit)?,
) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val cb = onProgress
        if (cb == null) {
            delegate.writeTo(sink)
            return
        }
        // Floored at 1 so an empty or unknown-length (-1) body never divides by zero; coerceIn
        // below then keeps the fraction at most 1.
        val total = contentLength().toFloat().coerceAtLeast(1f)
        var done = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                done += byteCount
                cb((done / total).coerceIn(0f, 1f))
            }
        }
        val buf = counting.buffer()
        delegate.writeTo(buf)
        // Flushing pushes the last buffered bytes through the counting sink, so the final progress
        // call fires.
        buf.flush()
    }
}
