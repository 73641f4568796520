package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.data.AgentServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Đăng nhập qua cổng của mình: POST mật khẩu vào `<origin>/__gate/login`, cổng cấp cookie phiên.
 * Cookie LƯU RIÊNG cho App (SharedPreferences). Mật khẩu có thể lưu để tự vào lại sau khi
 * phiên hết hạn, không bắt nhập lại.
 */
object GateAuth {
    private const val PREFS = "ags.gate"
    /** Client riêng: KHÔNG theo redirect và có timeout. */
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(25, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build()

    private fun host(base: String): String = runCatching { URI(base).host }.getOrNull() ?: base

    /** Header Cookie riêng cho App của máy chủ này (hoặc null nếu chưa đăng nhập). */
    fun cookieHeader(ctx: Context, baseUrl: String): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("cookie:" + host(baseUrl), null)?.takeIf { it.isNotBlank() }

    /** Gộp Set-Cookie (chỉ lấy name=value) vào cookie app đã lưu. */
    private fun saveCookies(ctx: Context, baseUrl: String, setCookies: List<String>) {
        if (setCookies.isEmpty()) return
        val cur = (cookieHeader(ctx, baseUrl) ?: "").split("; ").filter { it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }.toMutableMap()
        setCookies.forEach { sc ->
            val kv = sc.substringBefore(';')
            if (kv.contains('=')) cur[kv.substringBefore('=').trim()] = kv.substringAfter('=').trim()
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("cookie:" + host(baseUrl), cur.entries.joinToString("; ") { "${it.key}=${it.value}" })
            .apply()
    }

    private fun pwKey(s: AgentServer) = "gatePassword-${s.id}"
    fun savedPassword(ctx: Context, s: AgentServer): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(pwKey(s), null)
    fun forget(ctx: Context, s: AgentServer) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(pwKey(s)).remove("cookie:" + host(s.url)).apply()
    }

    /** Thăm dò /api với cookie app (nếu có). */
    fun probe(ctx: Context, baseUrl: String): Probe {
        val b = Request.Builder().url(baseUrl.trimEnd('/') + "/api/conversations/running").get()
        cookieHeader(ctx, baseUrl)?.let { b.header("Cookie", it) }
        return try {
            http.newCall(b.build()).execute().use { r ->
                val body = r.body?.string() ?: ""
                when {
                    r.code in 300..399 -> { val loc = r.header("Location").orEmpty()
                        if (loc.contains("__gate")) Probe.Gated else Probe.Other(loc) }
                    r.code !in 200..299 -> Probe.Other("HTTP ${r.code}")
                    body.trimStart().startsWith("<") -> Probe.Other("trả trang web thay vì dữ liệu")
                    else -> Probe.Open
                }
            }
        } catch (_: Exception) { Probe.Other("không kết nối được") }
    }

    fun isOpen(ctx: Context, baseUrl: String) = probe(ctx, baseUrl) is Probe.Open

    /**
     * Đăng nhập lấy phiên RIÊNG CHO APP bằng mật khẩu (POST form vào cổng, cổng
     * trả cookie phiên). Lưu cookie (luôn — phiên app cần) và lưu MẬT KHẨU nếu [remember].
     * Ném GateError nếu sai mật khẩu / không kết nối được.
     */
    @Throws(GateError::class)
    fun login(ctx: Context, server: AgentServer, password: String, remember: Boolean) {
        val base = server.url.trimEnd('/')
        if (base.isBlank() || !base.startsWith("http")) throw GateError("Địa chỉ máy chủ không hợp lệ.")
        val pw = password.trimEnd(*charArrayOf())
        val form = FormBody.Builder().add("next", "/").add("password", pw).build()
        val req = try {
            Request.Builder().url("$base/__gate/login").post(form).build()
        } catch (_: Exception) {
            throw GateError("Địa chỉ máy chủ không hợp lệ.")
        }
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw GateError(e.message ?: "không kết nối được")
        }
        resp.use { r ->
            if (r.code == 401 || r.code == 403) throw GateError("Sai mật khẩu.")
            saveCookies(ctx, base, r.headers("Set-Cookie"))
            if (cookieHeader(ctx, base).isNullOrBlank())
                throw GateError("Cổng trả HTTP ${r.code} nhưng không cấp cookie đăng nhập — chưa vào được.")
        }
        when (val p = probe(ctx, base)) {
            is Probe.Open -> {
                // Lưu (hoặc xoá) mật khẩu theo lựa chọn.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().also { ed ->
                    if (remember) ed.putString(pwKey(server), pw) else ed.remove(pwKey(server))
                }.apply()
            }
            is Probe.Gated -> throw GateError("Cổng vẫn khoá sau khi đăng nhập — chưa vào được.")
            is Probe.Other -> { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .also { ed -> if (remember) ed.putString(pwKey(server), pw) else ed.remove(pwKey(server)) }.apply()
                throw GateError("Đã qua cổng nhưng máy chưa trả dữ liệu (${p.why}).") }
        }
    }

    /** Đảm bảo đang vào được máy chủ: dùng cookie cũ; nếu bị khoá mà có mật khẩu đã lưu → tự đăng nhập lại. */
    fun ensureOpen(ctx: Context, server: AgentServer): Boolean {
        if (isOpen(ctx, server.url)) return true
        val pw = savedPassword(ctx, server) ?: return false
        return runCatching { login(ctx, server, pw, true); true }.getOrElse { false }
    }

    sealed class Probe {
        object Open : Probe(); object Gated : Probe(); data class Other(val why: String) : Probe()
    }
    class GateError(message: String) : Exception(message)
}
