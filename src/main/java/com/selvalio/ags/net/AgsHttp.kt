/*
 * Builds one shared OkHttp client whose interceptor times every call, logs method, path, status
 * and duration, and reports status 400 or above, or any thrown failure, to DebugHub. get and
 * postJson go through authorizedBuilder for headers, while postJsonPublic skips it. Each call uses
 * execute, so it blocks the calling thread, and the caller owns the returned Response.
 */
package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.data.TokenStore
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.util.AgsLog
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** OkHttp client tự gắn bearer từ [tokens] và DeviceId; ghi log từng request
 *  và ghi lỗi HTTP vào DebugHub. */
class AgsHttp(private val appContext: Context, private val tokens: TokenStore) {

    private val logInterceptor = Interceptor { chain ->
        val req = chain.request()
        // The timer wraps proceed, so ms covers the network round trip and any later interceptors.
        val t0 = System.currentTimeMillis()
        try {
            val resp = chain.proceed(req)
            val ms = System.currentTimeMillis() - t0
            val path = req.url.encodedPath
            AgsLog.http(req.method, path, resp.code, ms)
            // Error responses are only noted here; the response itself is still returned
            // unchanged.
            if (resp.code >= 400) DebugHub.noteHttpError("${req.method} $path" + " HTTP " + resp.code)
            resp
        } catch (t: Throwable) {
            DebugHub.noteHttpError("${req.method} ${req.url.encodedPath}: ${t.message}")
            // The throwable is noted and then rethrown, so the caller still sees the original
            // failure.
            throw t
        }
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .addInterceptor(logInterceptor)
        .build()

    fun authorizedBuilder(url: String): Request.Builder {
        val b = Request.Builder().url(url)
        // Chỉ gắn header định danh khi host thuộc kênh AGS tin cậy.
        if (!AuthHostPolicy.allowsUrl(url, AGSAuthConfig.serverURL(appContext))) return b
        tokens.accessToken?.let { b.header("Authorization", "Bearer $it") }
        b.header("X-Device-Id", DeviceId.current(appContext))
        return b
    }

    fun get(url: String): Response = client.newCall(authorizedBuilder(url).get().build()).execute()

    fun postJson(url: String, json: String): Response {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        return client.newCall(authorizedBuilder(url).post(body).build()).execute()
    }

    /** POST JSON mà KHÔNG gắn bearer/DeviceId — dành cho endpoint công khai. */
    fun postJsonPublic(url: String, json: String): Response {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(url)
            .header("Content-Type", "application/json").post(body).build()
        return client.newCall(req).execute()
    }
}
