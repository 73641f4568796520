/*
 * Wraps the forum endpoints under api/app/forum. Each public request function builds a query map
 * or a JSON body, sends it through the private call helper on the IO dispatcher, and turns the
 * JSON reply into page, detail, reactor or block models with the parsing helpers. Every failure
 * reaches the caller as Err, whose message is ready to show the user: network exceptions get a
 * fixed connection message, and non-2xx replies go through loiTuBody and loiChu. The object holds
 * no mutable state; the session supplies the HTTP client and authorization, and the context
 * resolves the endpoint address.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.util.str
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client cho API diễn đàn `api/app/forum` (góp ý / báo lỗi / cảm ơn).
 * GET/POST/DELETE qua `AGSSession.http`; lỗi body JSON `{error, huong_dan, ca_cu:{link}}`
 * → message hiện cho người dùng, mỗi phần một dòng.
 */
object XomApi {

  /**
   * Sent as limit by both listQuery overloads, so with offset paging page n (counting from 0)
   * starts at offset n*20, e.g. offset 40 for the third page.
   */
  const val PAGE_SIZE = 20
  const val MAX_BODY = 2000

  /**
   * call wraps both transport and HTTP failures in this type, and parseDetail throws it when the
   * post object is missing.
   */
  class Err(msg: String) : Exception(msg)   // message hiện thẳng cho người dùng

  // MARK: - Lỗi

  /** Map mã HTTP → câu tiếng Việt; ưu tiên `error` của server. */
  fun loiChu(code: Int, msg: String?): String {
    /**
     * For 400, 409 and 422 a non-empty server message wins outright, so the when branches for
     * those codes only supply their fallback when msg is null or empty.
     */
    if (!msg.isNullOrEmpty() && (code == 400 || code == 409 || code == 422)) return msg
    /**
     * Any code not listed, e.g. 500 or 502, falls to the else branch, which puts the number into
     * the busy-server sentence.
     */
    return when (code) {
      401 -> "Cần đăng nhập lại."
      403 -> "Bạn không có quyền làm việc này."
      404 -> "Không còn thấy mục này (có thể đã bị xoá)."
      409 -> if (msg.isNullOrEmpty()) "Bài này đã có rồi." else msg
      // For 426 the server text is also kept when present, while 401, 403 and 404 ignore msg
      // entirely.
      426 -> if (msg.isNullOrEmpty()) "Máy bạn chưa lên bản AGS mới nhất" else msg
      400 -> if (msg.isNullOrEmpty()) "Nội dung chưa hợp lệ." else msg
      422 -> if (msg.isNullOrEmpty()) "Nội dung chưa hợp lệ." else msg
      // Any other 429 text, even a non-empty one, is replaced by the generic rate-limit sentence.
      429 -> {
        // Giữ câu của server nếu đã có hướng dẫn thử lại.
        if (msg != null && msg.contains("thử lại sau")) msg
        else "Bạn thao tác quá nhanh hoặc đã hết lượt trong ngày. Chờ chút rồi thử lại."
      }
      else -> "Máy chủ đang bận ($code). Thử lại sau."
    }
  }

  // MARK: - IO

  fun loiTuBody(code: Int, obj: JSONObject): String {
    // An empty error field becomes null so that loiChu uses its own sentence for the code.
    val base = loiChu(code, obj.str("error").ifEmpty { null })
    val hd = obj.str("huong_dan")
    val link = obj.optJSONObject("ca_cu")?.str("link") ?: ""
    // Empty parts are dropped before joining, e.g. a 422 with error "X", no huong_dan and link "L"
    // gives "X\nL"; a reply with none of these fields yields only the loiChu sentence.
    return listOf(base, hd, link).filter { it.isNotEmpty() }.joinToString("\n")
  }

  /**
   * Shared request path for every endpoint. It runs the blocking OkHttp execute on Dispatchers.IO,
   * returns the parsed object for 2xx, and throws Err otherwise.
   */
  private suspend fun call(
    ctx: Context,
    session: AGSSession,
    method: String,
    path: String,
    query: Map<String, String> = emptyMap(),
    body: JSONObject? = null,
  ): JSONObject = withContext(Dispatchers.IO) {
    val base = AGSAuthConfig.endpoint(ctx, path).toHttpUrl()
    // Query entries are appended in the map's iteration order and percent-encoded by
    // addQueryParameter.
    val url = base.newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
      .build().toString()
    // OkHttp requires a body for POST, and every POST caller here passes one; the GET and DELETE
    // callers pass none, so rb is null for them.
    val rb = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
    val req = session.http.authorizedBuilder(url).method(method, rb).build()
    // Giới hạn cả lượt gọi trong 30 giây.
    val client = session.http.client.newBuilder()
      .callTimeout(30, TimeUnit.SECONDS)
      .build()

    val (code, text) = try {
      // use closes the response after the body has been read fully into a string, and a missing
      // body counts as empty text.
      client.newCall(req).execute().use { resp ->
        resp.code to (resp.body?.string() ?: "")
      }
    } catch (e: Exception) {
      // Any exception from executing or reading, including the 30-second call timeout, becomes
      // this one message; the original exception is dropped.
      throw Err("Không kết nối được máy chủ. Kiểm tra mạng rồi thử lại.")
    }
    // Empty or non-JSON text, such as an HTML error page or a top-level array, parses to an empty
    // object, so error mapping still runs and a 2xx returns an empty object.
    val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    // Only 2xx counts as success; a 304 goes through loiTuBody just like a 409.
    if (code !in 200..299) throw Err(loiTuBody(code, json))
    json
  }

  // MARK: - Dữ liệu

  fun date(s: String): Instant? =
    if (s.isEmpty()) null else runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()

  /**
   * Turns an empty string into null so callers can chain ?: with a default such as "Ẩn danh".
   */
  private fun JSONObject.nonEmpty(k: String): String? = str(k).ifEmpty { null }

  /** Giá trị của khoá đầu tiên có mặt và không null; không có thì 0 / false. */
  private fun JSONObject.num(vararg k: String): Int {
    // Keys are tried in order and the first one present with a non-null value wins even when it is
    // 0, e.g. {"so_lua":0,"votes_count":5} gives 0.
    val key = k.firstOrNull { has(it) && !isNull(it) }
    return if (key != null) optInt(key) else 0
  }

  /**
   * Uses the same first-present-key rule as num, with false when no key qualifies.
   */
  private fun JSONObject.bool(vararg k: String): Boolean {
    val key = k.firstOrNull { has(it) && !isNull(it) }
    return if (key != null) optBoolean(key) else false
  }

  /**
   * A null array gives an empty list, and elements that are not objects are skipped, so the list
   * can be shorter than length().
   */
  private fun JSONArray?.objs(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
  }

  /**
   * GopY reads title, body, created_at and its own da_dong flag. Other boxes read loi_ke and at,
   * leave title empty, and derive the closed state from trang_thai.
   */
  fun post(d: JSONObject, box: XomBox): XomPost {
    val gopY = (box == XomBox.GopY)
    val ttRaw = d.str("trang_thai")
    // For non-GopY boxes, trang_thai "da_sua" or "bo_qua" counts as closed and any other value,
    // including empty, counts as open. Both quyen flags are false when the quyen object is absent.
    return XomPost(
      id = d.optLong("id"),
      box = box,
      title = if (gopY) d.str("title") else "",
      body = d.str(if (gopY) "body" else "loi_ke"),
      loai = d.str("loai"),
      author = d.nonEmpty("author_name") ?: "Ẩn danh",
      votes = d.num("so_lua", "so_tim", "votes_count"),
      comments = d.num("so_cmt", "comments_count"),
      voted = d.bool("da_lua", "da_tim", "voted"),
      date = date(d.str(if (gopY) "created_at" else "at")),
      trangThai = ttRaw,
      loiMay = d.str("loi_may"),
      avatar = d.nonEmpty("avatar"),
      coCmtMoi = d.optBoolean("co_cmt_moi", false),
      chuaDocBai = d.optBoolean("chua_doc_bai", false),
      laChu = d.optBoolean("la_chu", false),
      daDong = if (gopY) d.optBoolean("da_dong", false) else (ttRaw == "da_sua" || ttRaw == "bo_qua"),
      tuDong = d.optBoolean("tu_dong", false),
      tienVnd = com.selvalio.ags.ui.zalo.ZaloMoney.vndFromJson(d, "tien_vnd"),
      ghiChu = com.selvalio.ags.ui.zalo.ZaloMoney.ghiChuFromJson(d),
      quyenXoa = d.optJSONObject("quyen")?.optBoolean("xoa", false) ?: false,
      quyenXong = d.optJSONObject("quyen")?.optBoolean("doi_xong", false) ?: false,
    )
  }

  /**
   * Always returns one entry per XomBox, keyed by each box's raw value, with 0 when chua_doc or
   * that key is missing.
   */
  fun chuaDoc(o: JSONObject): Map<XomBox, Int> {
    val m = o.optJSONObject("chua_doc") ?: JSONObject()
    return XomBox.entries.associateWith { m.optInt(it.raw, 0) }
  }

  private fun comment(d: JSONObject) = XomComment(
    id = d.optLong("id"),
    authorName = d.nonEmpty("author_name") ?: "Ẩn danh",
    body = d.str("body"),
    createdAt = date(d.str("created_at")),
    avatar = d.nonEmpty("avatar"),
    tienVnd = com.selvalio.ags.ui.zalo.ZaloMoney.vndFromJson(d, "tien_vnd"),
    ghiChu = com.selvalio.ags.ui.zalo.ZaloMoney.ghiChuFromJson(d),
    laChu = d.optBoolean("la_chu", false),
  )

  private fun nguoiTha(d: JSONObject) = XomNguoiTha(
    name = d.nonEmpty("name") ?: "Thành viên AGS",
    avatar = d.nonEmpty("avatar"),
    date = date(d.str("at")),
  )

  fun parseList(o: JSONObject, box: XomBox): XomPage {
    val arr = o.optJSONArray("posts").objs()
    val posts = arr.map { post(it, box) }
    val isAdmin = o.optBoolean("is_admin", false)
    // When total is absent it falls back to the number of posts on this page, e.g. 20 for a full
    // page.
    val total = if (o.has("total")) o.optInt("total") else posts.size
    val chua = chuaDoc(o)
    return XomPage(posts, isAdmin, total, chua)
  }

  fun parseDetail(o: JSONObject, box: XomBox): XomDetail {
    // A missing post object is the only parse failure; absent comments or nguoi_tha arrays become
    // empty lists.
    val p = o.optJSONObject("post") ?: throw Err("Không đọc được chủ đề.")
    val coms = o.optJSONArray("comments").objs().map(::comment)
    val tha = p.optJSONArray("nguoi_tha").objs().map(::nguoiTha)
    // chuaDoc stays null when the reply has no chua_doc object, unlike parseList, which always
    // fills zeros; both totals fall back to the counts actually received.
    return XomDetail(
      post = post(p, box),
      thaLink = tha,
      thaTotal = if (p.has("tong_tha")) p.optInt("tong_tha") else tha.size,
      comments = coms,
      commentsTotal = if (o.has("comments_total")) o.optInt("comments_total") else coms.size,
      isAdmin = o.optBoolean("is_admin", false),
      chuaDoc = if (o.optJSONObject("chua_doc") != null) chuaDoc(o) else null,
    )
  }

  // MARK: - Endpoint

  /** Query danh sách theo hộp: góp ý sort = votes, còn lại sort = new; cảm ơn phân trang bằng before. */
  fun listQuery(box: XomBox, offset: Int, before: Long): Map<String, String> {
    // linkedMapOf keeps insertion order, so box and limit come first in the URL.
    val q = linkedMapOf("box" to box.raw, "limit" to PAGE_SIZE.toString())
    when (box) {
      XomBox.GopY -> {
        q["sort"] = "votes"
        q["offset"] = offset.toString()
      }
      XomBox.BaoLoi -> {
        q["sort"] = "new"
        q["offset"] = offset.toString()
      }
      XomBox.CamOn -> {
        q["sort"] = "new"
        // A before of 0 or less omits the parameter and requests the newest page; CamOn never
        // sends offset in this overload.
        if (before > 0) q["before"] = before.toString()
      }
    }
    return q
  }

  /**
   * Here sort and tt come from loc, and CamOn switches to before paging only when loc.sort is
   * "moi".
   */
  fun listQuery(box: XomBox, loc: XomLoc, offset: Int = 0, before: Long = 0): Map<String, String> {
    val q = buildMap<String, String> {
      put("box", box.raw)
      put("limit", PAGE_SIZE.toString())
      put("sort", loc.sort)
      // mine is sent only when true; false leaves the key out instead of sending 0.
      if (loc.mine) put("mine", "1")
      // Hộp cảm ơn không gửi tt; sort "moi" ở đó phân trang bằng before.
      if (box != XomBox.CamOn) put("tt", loc.tt)
      // For example, CamOn with sort "moi" and before 0 sends no paging key, while CamOn with
      // another sort and offset 40 sends offset=40.
      if (box == XomBox.CamOn && loc.sort == "moi") {
        if (before > 0) put("before", before.toString())
      } else {
        put("offset", offset.toString())
      }
    }
    return q
  }

  /** GET /forum/posts — mỗi trang 20 bài, lọc theo [loc]. */
  suspend fun list(ctx: Context, session: AGSSession, box: XomBox, loc: XomLoc = XomLoc(), offset: Int = 0, before: Long = 0): XomPage {
    val q = listQuery(box, loc, offset, before)
    return parseList(call(ctx, session, "GET", "api/app/forum/posts", q), box)
  }

  /** GET /forum/posts/{id} — bài + tối đa 100 bình luận. */
  suspend fun detail(ctx: Context, session: AGSSession, box: XomBox, id: Long): XomDetail =
    parseDetail(call(ctx, session, "GET", "api/app/forum/posts/$id",
      mapOf("box" to box.raw, "comment_limit" to "100")), box)

  /** GET /forum/posts/{id}/reactors — phân trang 30/lần, trả (list, total). */
  suspend fun reactors(ctx: Context, session: AGSSession, box: XomBox, id: Long, offset: Int): Pair<List<XomNguoiTha>, Int> {
    // Pages hold 30 reactors, so the next offset is the previous one plus 30; total falls back to
    // this page's count.
    val r = call(ctx, session, "GET", "api/app/forum/posts/$id/reactors",
      mapOf("box" to box.raw, "limit" to "30", "offset" to offset.toString()))
    val arr = r.optJSONArray("reactors").objs().map(::nguoiTha)
    return arr to (if (r.has("total")) r.optInt("total") else arr.size)
  }

  /** POST /forum/posts/{id}/vote → (voted, số phiếu). */
  suspend fun vote(ctx: Context, session: AGSSession, box: XomBox, id: Long): Pair<Boolean, Int> {
    val r = call(ctx, session, "POST", "api/app/forum/posts/$id/vote", body = JSONObject().put("box", box.raw))
    // Returns the server's new state rather than toggling locally, and the count uses the same key
    // aliases as post parsing.
    return r.optBoolean("voted", false) to r.num("so_lua", "so_tim", "votes_count")
  }

  /** POST /forum/posts/{id}/comments — gửi bình luận. Lỗi → ném Err. */
  suspend fun addComment(ctx: Context, session: AGSSession, box: XomBox, id: Long, body: String) {
    // The reply content is ignored; success only means no Err was thrown.
    call(ctx, session, "POST", "api/app/forum/posts/$id/comments",
      body = JSONObject().put("box", box.raw).put("body", body))
  }

  /** POST /forum/posts/{id}/dong — đóng bài. */
  suspend fun dong(ctx: Context, session: AGSSession, box: XomBox, id: Long) {
    call(ctx, session, "POST", "api/app/forum/posts/$id/dong",
      body = JSONObject().put("box", box.raw))
  }

  /** POST .../doc — đánh dấu đã/chưa đọc. → (chua_doc_bai, số chưa đọc mọi hộp). */
  suspend fun markRead(ctx: Context, session: AGSSession, box: XomBox, id: Long, doc: Boolean): Pair<Boolean, Map<XomBox, Int>> {
    val r = call(ctx, session, "POST", "api/app/forum/posts/$id/doc",
      body = JSONObject().put("box", box.raw).put("doc", doc))
    // If chua_doc_bai is absent it defaults to the opposite of doc, e.g. doc=true yields false;
    // missing counts become zeros for every box.
    return r.optBoolean("chua_doc_bai", !doc) to chuaDoc(r)
  }

  /** POST /forum/posts/{id}/xong — đánh dấu xong hoặc bỏ xong. */
  suspend fun setXong(ctx: Context, session: AGSSession, box: XomBox, id: Long, xong: Boolean) {
    call(ctx, session, "POST", "api/app/forum/posts/$id/xong",
      body = JSONObject().put("box", box.raw).put("xong", xong))
  }

  /** POST /forum/report — báo cáo bài hoặc bình luận. → thông báo. */
  suspend fun report(ctx: Context, session: AGSSession, box: XomBox, loai: String, id: Long, lyDo: String): String {
    val r = call(ctx, session, "POST", "api/app/forum/report",
      body = JSONObject().put("box", box.raw).put("loai", loai).put("id", id).put("ly_do", lyDo))
    // A missing or empty thong_bao falls back to the fixed confirmation text.
    return r.nonEmpty("thong_bao") ?: "Đã gửi báo cáo. Ban quản trị sẽ xử lý trong 24 giờ."
  }

  /** POST /forum/block — chặn người dùng. */
  suspend fun block(ctx: Context, session: AGSSession, box: XomBox, loai: String, id: Long) {
    call(ctx, session, "POST", "api/app/forum/block",
      body = JSONObject().put("box", box.raw).put("loai", loai).put("id", id))
  }

  /** GET /forum/blocks — DS đã chặn. */
  suspend fun blocks(ctx: Context, session: AGSSession): List<XomNguoiChan> {
    val r = call(ctx, session, "GET", "api/app/forum/blocks")
    // name defaults to "Ẩn danh", and date is null when created_at is empty or cannot be parsed.
    return r.optJSONArray("blocks").objs().map {
      XomNguoiChan(id = it.optLong("id"), name = it.nonEmpty("name") ?: "Ẩn danh", date = XomApi.date(it.str("created_at")))
    }
  }
  /** DELETE /forum/blocks/{id} — bỏ chặn. */
  suspend fun unblock(ctx: Context, session: AGSSession, id: Long) {
    // Unblocking sends no box, unlike deleting a post or a comment.
    call(ctx, session, "DELETE", "api/app/forum/blocks/$id")
  }

  /** DELETE /forum/posts/{id}?box= */
  suspend fun deletePost(ctx: Context, session: AGSSession, box: XomBox, id: Long) {
    // box goes in the query string because these DELETE requests carry no body.
    call(ctx, session, "DELETE", "api/app/forum/posts/$id", mapOf("box" to box.raw))
  }

  /** DELETE /forum/comments/{id}?box= */
  suspend fun deleteComment(ctx: Context, session: AGSSession, box: XomBox, id: Long) {
    call(ctx, session, "DELETE", "api/app/forum/comments/$id", mapOf("box" to box.raw))
  }
}
