package com.selvalio.ags.auth

import android.content.Context
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.util.str
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// API phía app/khoá cho điện thoại, bearer = JWT của chính session (AGSSession.bearerToken()).
object AccountApi {

    class ApiException(message: String) : Exception(message)

    /**
     * Xoá tài khoản (POST /api/app/me/delete-account) kèm email xác nhận và DeviceId của inst này.
     * Throw ApiException nếu không thành công (thông điệp lấy từ trường "error" của server nếu có).
     */
    suspend fun deleteAccount(ctx: Context, session: AGSSession, email: String) {
        withContext(Dispatchers.IO) {
            // The derived client shares the session client's connection pool and interceptors.
            // callTimeout limits the whole call, including reading the body, to 30 s.
            val client = session.http.client.newBuilder().callTimeout(30, TimeUnit.SECONDS).build()
            val req = Request.Builder()
                .url(AGSAuthConfig.endpoint(ctx, "api/app/me/delete-account"))
                .post(JSONObject().put("confirm", email).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType()))
            // With no bearer token, the request is still sent without an Authorization header.
            session.bearerToken()?.let { req.header("Authorization", "Bearer $it") }
            req.header("X-Device-Id", DeviceId.current(ctx))
            client.newCall(req.build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A non-JSON or blank error body falls back to the status-code message, so no
                    // JSON exception escapes here.
                    val msg = runCatching { JSONObject(body).str("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: "Máy chủ trả lỗi ${resp.code}"
                    throw ApiException(msg)
                }
            }
        }
    }

    /**
     * Số ngày còn lại + sổ cái (GET /api/app/days/ledger, bearer).
     * `beforeTs` = cursor phân trang lịch sử CŨ HƠN (bỏ trống = không gửi).
     */
    suspend fun ledger(ctx: Context, session: AGSSession, beforeTs: Long? = null): Ledger =
        withContext(Dispatchers.IO) {
            // For example, beforeTs = 1700 gives "…/ledger?limit=50&before_ts=1700", while null
            // leaves out the cursor. The page size is always 50.
            val url = AGSAuthConfig.endpoint(ctx, "api/app/days/ledger") +
                "?limit=50" + (beforeTs?.let { "&before_ts=$it" } ?: "")
            val client = session.http.client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
            val req = Request.Builder().url(url).get()
            session.bearerToken()?.let { req.header("Authorization", "Bearer $it") }
            req.header("X-Device-Id", DeviceId.current(ctx))
            client.newCall(req.build()).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiException("Máy chủ trả lỗi ${resp.code}")
                // A malformed success body throws a JSON exception, not ApiException.
                parseLedger(resp.body?.string().orEmpty())
            }
        }

    // Parse sổ cái: bỏ item thiếu id hợp lệ; lý do/ghi chú rỗng → null.
    fun parseLedger(text: String): Ledger {
        val o = JSONObject(text)
        val arr = o.optJSONArray("items")
        val items = mutableListOf<LedgerItem>()
        // A missing "items" array gives an empty list rather than an error.
        for (i in 0 until (arr?.length() ?: 0)) {
            val it = arr?.optJSONObject(i) ?: continue
            // Items without a numeric id get -1 and are skipped. An id of 0 is kept.
            val id = it.optInt("id", -1)
            if (id < 0) continue // bỏ item hỏng
            items.add(
                LedgerItem(
                    id = id,
                    delta = it.optInt("delta"),
                    lyDo = it.str("ly_do")?.takeIf { v -> v.isNotEmpty() },
                    ghiChu = it.str("ghi_chu")?.takeIf { v -> v.isNotEmpty() },
                    before = if (it.has("days_before") && !it.isNull("days_before")) it.optInt("days_before") else null,
                    after = if (it.has("days_after") && !it.isNull("days_after")) it.optInt("days_after") else null,
                    createdTs = it.optLong("created_ts"),
                )
            )
        }
        return Ledger(
            daysLeft = if (o.has("days_left") && !o.isNull("days_left")) o.optInt("days_left") else null,
            days = if (o.has("days") && !o.isNull("days")) o.optInt("days") else null,
            items = items,
        )
    }

    data class Ledger(val daysLeft: Int?, val days: Int?, val items: List<LedgerItem>)
    data class LedgerItem(
        val id: Int, val delta: Int, val lyDo: String?, val ghiChu: String?,
        val before: Int?, val after: Int?, val createdTs: Long,
    )

}
