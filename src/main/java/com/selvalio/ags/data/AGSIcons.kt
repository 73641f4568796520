/*
 * Keeps an in-memory copy of icon images and avatar assignments in step with a server key-value
 * store, and exposes both as state flows for Compose. `load` fetches the "ags-icons" and
 * "ags-avatar" namespaces, decodes each icon's base64 data URL into a bitmap, and then `rebuild`
 * joins avatars (target key to icon id) with icons to give target key to image. `add`, `assign`
 * and `remove` write to the server first and change the local flows only when that call returns
 * without throwing, then rebuild the joined map. `AvatarOr` reads the joined map, and
 * `LoadAGSIcons` forces a reload when the sign-in state flips.
 */
package com.selvalio.ags.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.util.str
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AGSIcons {

    class Icon(val id: String, val name: String, val image: ImageBitmap)

    /**
     * Decoded icons. `img` is derived from this list and `avatars` and is set only by `rebuild`.
     * `avatars` maps a target key to an icon id.
     */
    private val iconList = MutableStateFlow<List<Icon>>(emptyList())
    private val img = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    private val avatars = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Đã nạp dữ liệu chưa. */
    @Volatile private var loaded = false

    val iconsFlow get() = iconList
    internal val images get() = img
    val avatarsFlow get() = avatars

    /** Khoá avatar cho từng loại đối tượng (không lẫn dự án ↔ thiết bị ↔ hội thoại). */
    fun device(id: String) = "device:$id"
    fun project(id: Int) = "project:$id"
    fun conv(id: Int) = "conv:$id"

    /** Tải icon + avatar từ máy chủ. Chỉ tải một lần, trừ khi [force]. */
    suspend fun load(session: AGSSession, ctx: Context, force: Boolean = false) {
        if (loaded && !force) return
        if (!session.isSignedIn()) return
        try {
            // Both namespaces are fetched one after the other in a single IO block. If either
            // fetch throws, the catch below leaves every flow unchanged.
            val (iconRows, avatarRows) = withContext(Dispatchers.IO) {
                getAll(session, ctx, "ags-icons") to getAll(session, ctx, "ags-avatar")
            }
            val parsed = iconRows.mapNotNull { (id, raw) ->
                runCatching {
                    val d = JSONObject(raw)
                    val anh = d.getString("anh")
                    // `substringAfter` drops a data URL prefix up to the first comma. If there is
                    // no comma, the whole string is decoded.
                    val bytes = Base64.decode(anh.substringAfter(','), Base64.DEFAULT)
                    // A row that fails to decode becomes null and is skipped, so one bad icon does
                    // not abort the load.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
                    Icon(id, d.str("ten"), bmp.asImageBitmap())
                }.getOrNull()
            }
            iconList.value = parsed
            avatars.value = avatarRows.toMap()
            // Runs after both flows are set so that the joined map reflects the new icons and
            // avatars together.
            rebuild()
            loaded = true
        } catch (_: Throwable) {
            // Lỗi mạng/dữ liệu: giữ nguyên trạng thái hiện có.
        }
    }

    private fun rebuild() {
        val byId = iconList.value.associateBy { it.id }
        // Avatars that point at an icon id missing from the list are dropped here, for example
        // after `remove`.
        img.value = avatars.value.mapNotNull { (target, iconId) ->
            byId[iconId]?.let { target to it.image }
        }.toMap()
    }

    /** Thêm icon (PNG 64×64). Trả về id. */
    suspend fun add(session: AGSSession, ctx: Context, source: Bitmap, name: String): String =
        withContext(Dispatchers.IO) {
            val square = squareThumb(source)
            val out = ByteArrayOutputStream()
            square.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The id is "i" plus the current millis in base 36, plus a random 0..46655 (at most
            // three base-36 digits), to avoid clashes within the same millisecond.
            val id = "i" + System.currentTimeMillis().toString(36) +
                (0 until 46656).random().toString(36)
            val json = JSONObject().put("ten", name)
                .put("anh", "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
            // `call` throws on failure, so the icon is added locally only after the server accepts
            // it.
            call(session, ctx, "POST", "set",
                body = JSONObject().put("ns", "ags-icons").put("key", id).put("value", json.toString()))
            iconList.value = iconList.value + Icon(id, name, square.asImageBitmap())
            id
        }

    /** Gán [icon] (hoặc null để gỡ) cho [key]. */
    suspend fun assign(session: AGSSession, ctx: Context, key: String, icon: String?) =
        withContext(Dispatchers.IO) {
            if (icon != null) call(session, ctx, "POST", "set",
                body = JSONObject().put("ns", "ags-avatar").put("key", key).put("value", icon))
            else call(session, ctx, "DELETE", "del",
                query = "ns=ags-avatar&key=" + URLEncoder.encode(key, "UTF-8"))
            avatars.value = if (icon != null) avatars.value + (key to icon) else avatars.value - key
            rebuild()
        }

    suspend fun remove(session: AGSSession, ctx: Context, icon: String) =
        withContext(Dispatchers.IO) {
            call(session, ctx, "DELETE", "del",
                query = "ns=ags-icons&key=" + URLEncoder.encode(icon, "UTF-8"))
            // Avatar entries that still name this icon stay in `avatars`, but `rebuild` leaves
            // them out of `img`.
            iconList.value = iconList.value.filter { it.id != icon }
            rebuild()
        }

    /** Gọi kv/set|del. Ném lỗi dễ đọc khi thất bại. */
    private fun call(
        session: AGSSession, ctx: Context, method: String, op: String,
        query: String = "", body: JSONObject? = null,
    ) {
        // The query is appended as given, which is why callers URL-encode the key themselves.
        val url = AGSAuthConfig.endpoint(ctx, "api/app/kv/$op" + if (query.isEmpty()) "" else "?$query")
        val req = session.http.authorizedBuilder(url).let { rb ->
            if (body != null) rb.method(method, body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            else rb.method(method, null)
        }.build()
        session.http.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Success needs all three: HTTP 200, a body that parses as JSON, and `ok` true.
            if (resp.code != 200 || json == null || !json.optBoolean("ok")) {
                val detail = json?.let { it.str("error") }.orEmpty()
                // Uses the server's `error` text when there is one, otherwise a message that
                // carries the status code.
                throw Exception(detail.ifEmpty { "máy chủ trả lỗi ${resp.code}" })
            }
        }
    }

    /** Cắt ảnh thành hình vuông ở giữa, thu về 64×64. */
    fun squareThumb(src: Bitmap): Bitmap {
        val side = minOf(src.width, src.height)
        val cropped = Bitmap.createBitmap(
            src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        return Bitmap.createScaledBitmap(cropped, 64, 64, true)
    }

    private fun getAll(session: AGSSession, ctx: Context, ns: String): List<Pair<String, String>> {
        session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/kv/getall?ns=$ns")).use { resp ->
            if (!resp.isSuccessful) throw Exception("máy chủ trả lỗi ${resp.code}")
            // A response without an `items` array is treated as an empty namespace, not as an
            // error.
            val items = JSONObject(resp.body?.string().orEmpty()).optJSONArray("items") ?: return emptyList()
            return (0 until items.length()).mapNotNull { i ->
                val o = items.getJSONObject(i)
                val k = o.str("key"); val v = o.str("value")
                // Entries with an empty key are skipped.
                if (k.isEmpty()) null else k to v
            }
        }
    }
}

// ── Composable helpers ────────────────────────────────────────────────────

/** A project/session avatar: the icon when loaded, else `fallback`. */
@Composable
fun AvatarOr(key: String, size: Dp, fallback: @Composable () -> Unit) {
    // Collecting the derived map recomposes this avatar whenever `rebuild` publishes a new one.
    val map by AGSIcons.images.collectAsState()
    val bmp = map[key]
    if (bmp != null) {
        Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.22f)),
            contentScale = ContentScale.Crop,
        )
    } else {
        fallback()
    }
}

/** Loads the icons again whenever the sign-in state changes. */
@Composable
fun LoadAGSIcons(session: AGSSession) {
    val ctx = LocalContext.current
    val signed = session.isSignedIn()
    // Keyed on `signed`, so the effect restarts on each sign-in change, and `force` skips the
    // `loaded` check. After sign-out, `load` returns early, so the cached data stays in place.
    androidx.compose.runtime.LaunchedEffect(signed) { AGSIcons.load(session, ctx, force = true) }
}
