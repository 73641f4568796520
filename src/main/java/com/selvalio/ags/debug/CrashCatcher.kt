/*
 * Saves the stack trace of an uncaught exception to one file in app storage. On a later
 * flushPending call, it sends that file to the diag endpoint and, when DevStation is on, as a
 * debug package. install must run before a crash, and it chains to the previous handler. The file
 * is deleted only after at least one channel succeeds, so a failed send keeps it for the next
 * flush.
 */
package com.selvalio.ags.debug

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.data.TokenStore
import com.selvalio.ags.net.AgsHttp
import com.selvalio.ags.ui.diag.DiagApi
import com.selvalio.ags.util.AgsLog
import org.json.JSONObject
import java.io.File

/**
 * Handler uncaught-exception lưu stacktrace ra file; lần mở sau
 * flushPending gửi crash tồn đọng đi.
 */
object CrashCatcher {
    private const val FILE = "ags-last-crash.txt"

    fun install(ctx: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val time = System.currentTimeMillis()
                // The epoch millis go on the first line and the trace follows. writeText
                // overwrites, so only the latest crash survives.
                writePending(ctx, "$time\n${e.stackTraceToString()}")
                AgsLog.e("uncaught on ${t.name}", e)
            } catch (_: Throwable) { }
            // This sits outside the try, so the previous handler still runs when writing or
            // logging fails.
            prev?.uncaughtException(t, e)
        }
    }

    fun pendingCrash(ctx: Context): String? {
        val f = File(ctx.filesDir, FILE)
        return if (f.exists()) f.readText() else null
    }

    fun writePending(ctx: Context, body: String) {
        File(ctx.filesDir, FILE).writeText(body)
    }

    fun clear(ctx: Context) { File(ctx.filesDir, FILE).delete() }

    /**
     * Gửi crash tồn đọng lên 2 nơi:
     *  1. diag (api/app/diag), topic "bao_loi"
     *  2. gói debug qua DebugHub — nếu đang bật DevStation
     */
    suspend fun flushPending(ctx: Context): Boolean {
        val crash = pendingCrash(ctx) ?: return false
        // Only the first 500 characters reach the log. The full text is what gets sent.
        AgsLog.e(CrashDiagLogic.crashNote() + ": " + crash.take(500))

        var diagOk = false
        try {
            postCrashToDiag(ctx, crash)
            diagOk = true
        } catch (t: Throwable) { AgsLog.e("crash→diag", t) }

        var debugOk = false
        if (DebugHub.devStationOn) {
            DebugHub.sendDebugPackage(ctx, null, false)
                .onSuccess { debugOk = true; AgsLog.d("auto-sent crash debug $it") }
                .onFailure { AgsLog.e("auto crash debug", it) }
        }

        // clear chỉ khi ÍT NHẤT 1 nơi nhận được — KHÔNG silent loss.
        val clearIt = CrashDiagLogic.shouldClearPending(diagOk, debugOk, hadPending = true)
        // Example: diag throws and DevStation is off, so the result is false and the file stays.
        if (clearIt) clear(ctx)
        return clearIt
    }

    // POST stacktrace lên diag; lỗi HTTP hoặc "ok" != true thì ném lỗi.
    private fun postCrashToDiag(ctx: Context, crash: String) {
        val tok = TokenStore(ctx)
        if (tok.accessToken.isNullOrBlank()) error("chưa đăng nhập — chưa gửi diag")
        val http = AgsHttp(ctx, tok)
        val note = CrashDiagLogic.crashNote()
        // The trace is capped at 1,900,000 characters before it goes into the payload.
        val body = DiagApi.payload(note, emptyList(), "bao_loi", crash.take(1900000))
        val text = body.optString("text")
        if (!text.contains(note)) body.put("text", "$note\n${body.optString("text")}")
        http.postJson(AGSAuthConfig.endpoint(ctx, "api/app/diag"), body.toString())
            .use { resp ->
                val txt = resp.body?.string().orEmpty()
                // An unparsable body becomes an empty object, so the ok check fails even on HTTP
                // 200.
                val obj = runCatching { JSONObject(txt) }.getOrDefault(JSONObject())
                if (resp.code != 200 || obj.optBoolean("ok", false) != true) {
                    error(obj.optString("error").ifBlank { "diag HTTP ${resp.code}" })
                }
            }
    }
}
