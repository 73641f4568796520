package com.selvalio.ags.ui.xvid

import android.content.Context
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Cau-noi CLOUD Xvid — xay request co Authorization + X-AGS-Xvid-Doc + If-Match, gui request,
 * VA tra [AgsvGoiHttp] de goi lenh qua HTTP.
 */
object XvidCloud {
    /** Ban Debug: neu dat [thu] (base, tok) thi request di thang toi base voi Bearer tok.
     *  [thu]==null (hoac ban khong Debug) ⇒ dung session.http (cloud that). */
    data class Thu(val base: String, val tok: String)
    /**
     * Volatile so a value set on one thread is seen by request threads. It is only read in debug
     * builds.
     */
    @Volatile var thu: Thu? = null

    /** Xay request (Bearer + X-Device-Id khi co [thu] o ban Debug, else qua session.http). */
    fun req(ctx: Context, session: AGSSession, method: String, path: String, doc: String,
            ifMatch: Long? = null, body: JSONObject? = null): Request {
        // Release builds always ignore thu and go through session.http.
        val t = if (BuildConfig.DEBUG) thu else null
        val b = if (t != null) {
            // trimEnd keeps one slash between base and path: base "h/" with path "p" gives "h/p".
            Request.Builder().url(t.base.trimEnd('/') + "/" + path).header("Authorization", "Bearer ${t.tok}")
                .header("X-Device-Id", "android-avd")
        } else {
            session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, path))
        }
        return ganDau(b, method, doc, ifMatch, body)
    }

    /** Hoan-tat request (chung 2 duong) — doc, If-Match, body. */
    fun ganDau(b: Request.Builder, method: String, doc: String, ifMatch: Long?, body: JSONObject?): Request {
        b.header("X-AGS-Xvid-Doc", doc); if (ifMatch != null) b.header("If-Match", ifMatch.toString())
        // A null body gives a request with no body. lenhHttp turns anything this throws into null.
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
        b.method(method, rb)
        return b.build()
    }

    /** [AgsvGoiHttp] goi lenh qua HTTP (doc "3"); loi ⇒ null, body khong phai JSON ⇒ JSONObject rong. */
    fun lenhHttp(ctx: Context, session: AGSSession): AgsvGoiHttp = object : AgsvGoiHttp {
        // Null means the request threw. A reply whose body is not JSON still returns its status
        // code, paired with an empty object.
        override suspend fun goi(method: String, path: String, ifMatch: Long?, body: JSONObject?): Pair<Int, JSONObject>? =
            runCatching { send(session, req(ctx, session, method, path, "3", ifMatch, body)) }.getOrNull()
                ?.let { it.code to runCatching { JSONObject(it.body) }.getOrElse { JSONObject() } }
    }

    /** Gui request tren IO (call timeout 20 giay); body rong neu khong co. */
    suspend fun send(session: AGSSession, r: Request): Resp = withContext(Dispatchers.IO) {
        // newBuilder keeps the session client's settings and only adds the 20-second call timeout.
        // use closes the response after the body is read.
        session.http.client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build().newCall(r)
            .execute().use { Resp(it.code, it.body?.string().orEmpty()) }
    }

    data class Resp(val code: Int, val body: String)
}
