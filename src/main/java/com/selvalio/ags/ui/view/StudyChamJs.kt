/*
 * Takes a grading message from the page's JavaScript and lets studyChamQuyet decide whether to
 * drop it or send it. A sent body is posted to api/study/cham, and the reply goes through
 * studyChamReply. Every failure, including a thrown exception, returns a JSON string with "__err"
 * instead of propagating.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import android.webkit.JavascriptInterface
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import org.json.JSONObject

/** Cầu JS nhận phiếu chấm từ trang học và gửi lên host; lỗi trả về dạng `{"__err": ...}`. */
@Suppress("UNUSED")
internal class StudyChamJs(private val ctx: Context, private val session: AGSSession, private val target: ConvTarget) {
    @JavascriptInterface
    fun postMessage(json: String): String = when (val q = studyChamQuyet(json)) {
        is StudyChamQuyet.Bo -> """{"__err":"không lưu được"}"""
        is StudyChamQuyet.Gui -> runCatching {
            // The reply is encoded back to UTF-8 bytes for studyChamReply. That call yields either
            // a parsed object or an error text.
            val (obj, loi) = studyChamReply(postCham(q.body.toString()).toByteArray(Charsets.UTF_8))
            obj?.toString() ?: JSONObject().put("__err", loi ?: "không lưu được").toString()
        }.getOrDefault("""{"__err":"không lưu được"}""")
    }

    /**
     * A new HostClient is built for every post.
     */
    private fun postCham(body: String): String = HostClient(ctx, session, target).postJson("api/study/cham", body)
}
