package com.selvalio.ags.ui.xvid

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Danh sách họ font Google Fonts kèm metadata tĩnh (tên, tệp, nhóm dáng chữ, variable).
 * Nguồn: `/api/public/google-fonts`, format `{f:[[tên, tệp, nhom, vi], …]}`, có etag.
 *
 * Đệm 2 tầng: ds nóng (RAM) + nguội `filesDir/AGS/`.
 */
object AgsvGoogleFonts {

    /** Một dòng font: tên họ, tệp, nhóm dáng (0-4, chỉ số vào tenNhom), variable. */
    data class Ho(val ten: String, val tep: String, val nhom: Int, val vi: Boolean)

    /** Tra-cứu-chuẩn = hạ thường + bỏ dấu cách, gạch ngang và gạch dưới. */
    fun chuan(s: String): String = s.lowercase(Locale.ROOT).filterNot { it == ' ' || it == '-' || it == '_' }

    val tenNhom = listOf("Không chân", "Có chân", "Trang trí", "Viết tay", "Đơn cách")

    @Volatile var ds: List<Ho> = emptyList(); private set
    /** Tăng mỗi lần ap() thay ds. */
    @Volatile var rev: Int = 0; private set
    @Volatile private var theoKhoa: Map<String, Ho> = emptyMap()

    /** Tra họ theo tên (đã chuẩn hoá); null nếu không có trong danh sách. */
    fun ho(s: String): Ho? = theoKhoa[chuan(s)]

    /** Áp JSON máy-chủ. Trả true nếu có ít nhất một họ hợp lệ (ds được thay). */
    fun ap(text: String): Boolean {
        val a = try { JSONObject(text).optJSONArray("f") } catch (_: Throwable) { null } ?: return false
        val ds2 = ArrayList<Ho>()
        for (i in 0 until a.length()) {
            // Dòng sai dạng bị bỏ qua, không làm hỏng cả đợt.
            val t = a.optJSONArray(i) ?: continue
            if (t.length() < 4) continue
            val tn = t.opt(0) as? String ?: continue
            val tp = t.opt(1) as? String ?: continue
            val nhom = (t.opt(2) as? Number)?.toInt() ?: continue
            val vi = (t.opt(3) as? Number)?.toInt() ?: continue
            // Clamping keeps nhom a valid tenNhom index; for example, 7 becomes 4.
            ds2.add(Ho(tn, tp, nhom.coerceIn(0, 4), vi != 0))
        }
        // An empty result leaves the previous ds in place.
        if (ds2.isEmpty()) return false
        val m = LinkedHashMap<String, Ho>()
        // The lookup map keeps only the first row for each normalized name, but ds still holds
        // every row, duplicates included.
        for (h in ds2) m.putIfAbsent(chuan(h.ten), h)   // trùng-khoá giữ cái ĐẦU
        // The map is replaced before ds and rev, so when rev changes the lookup already matches
        // the new list.
        theoKhoa = m
        ds = ds2; rev++
        return true
    }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "AGS").apply { mkdirs() }

    /** Nạp đĩa nếu ds còn rỗng; lỗi bỏ qua. */
    fun napDem(ctx: Context) {
        if (ds.isEmpty()) runCatching { ap(File(dir(ctx), "google-fonts.json").readText()) }
    }

    /** Tải lại danh sách với If-None-Match theo etag. Lỗi → im, đĩa giữ. */
    suspend fun lamMoi(ctx: Context): Unit = withContext(Dispatchers.IO) {
        napDem(ctx)
        val dem = File(dir(ctx), "google-fonts.json")
        val vet = File(dir(ctx), "google-fonts.etag")
        val rq = Request.Builder().url(AGSAuthConfig.endpoint(ctx, "api/public/google-fonts"))
        // The etag is sent only when the cache file exists, because a 304 without a cached file
        // would leave nothing to load.
        if (dem.isFile) runCatching { vet.readText() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let { rq.header("If-None-Match", it) }
        runCatching {
            OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build().newCall(rq.build()).execute().use { r ->
                val than = r.body?.string() ?: return@use
                // A 304 or error response skips this step and keeps the current data.
                if (r.code == 200 && ap(than)) {
                    // The body is written only after ap accepts it, then renamed into place, so
                    // the cache file always holds complete, parseable data.
                    val tam = File(dem.path + ".tmp"); tam.writeText(than); tam.renameTo(dem)
                    r.header("ETag")?.let { vet.writeText(it) }
                }
            }
        }                                       // mạng/máy-chủ gục → dữ-liệu cũ còn hợp-lệ
    }
}
