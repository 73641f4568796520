/*
 * writeTo opens the Uri through the content resolver and copies it into the sink in reads of up to
 * 64 KiB. It throws IOException if the Uri cannot be opened or the shared budget drops below zero.
 */
package com.selvalio.ags.ui.zalo

import android.content.Context
import android.net.Uri
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.IOException

/** Streams a content Uri as a request body, charging every read against a shared byte budget. */
internal class UriBody(private val ctx: Context, private val uri: Uri, private val type: MediaType, private val size: Long, private val budget: LongArray) : RequestBody() {
    override fun contentType() = type
    /**
     * A negative size is reported as -1, which OkHttp treats as unknown length.
     */
    override fun contentLength() = if (size >= 0) size else -1L
    override fun writeTo(sink: BufferedSink) {
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c t\u1ec7p")
        input.use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                // budget is a one-element array, so several bodies can draw from one total. For
                // example, with 70,000 left, two 65,536-byte reads leave 4,464 and then fail
                // before the second chunk is written.
                budget[0] -= n
                if (budget[0] < 0) throw IOException("T\u1ed1i \u0111a 10 t\u1ec7p, t\u1ed5ng 50 MB")
                sink.write(buf, 0, n)
            }
        }
    }
}
