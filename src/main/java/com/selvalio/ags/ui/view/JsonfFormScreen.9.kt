package com.selvalio.ags.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import java.io.File
import java.net.URLEncoder
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Form-level media source ⇒ (absolute, uriOrRelative). */
fun mediaSource(src: String, formPath: String, name: String, opt: Int? = null, k: String? = null): Pair<Boolean, String>? {
    if (src.isEmpty()) return null
    return if (src.startsWith("https://") || src.startsWith("http://")) true to src
    else {
        val q = StringBuilder("api/form/media?path=${URLEncoder.encode(formPath, "UTF-8")}&name=${URLEncoder.encode(name, "UTF-8")}")
        // Added only when both opt and k are given.
        if (opt != null && k != null) q.append("&opt=$opt&k=$k")
        false to q.toString()
    }
}

/** Fetch a media file (host relative or absolute URI) to a cache file. */
private suspend fun fetchMedia(ctx: Context, session: AGSSession, target: ConvTarget, spec: Pair<Boolean, String>): File? =
    withContext(Dispatchers.IO) {
        // Any download or IO failure yields null.
        runCatching {
            val f = File(ctx.cacheDir, "form-media-${spec.second.hashCode()}")
            // A zero-length file counts as a miss, so an empty earlier download is fetched again.
            if (f.exists() && f.length() > 0) return@runCatching f
            if (!spec.first) {
                HostClient(ctx, session, target).download(spec.second, f)
            } else session.http.client.newCall(Request.Builder().url(spec.second).get().build()).execute()
                .use { r -> if (!r.isSuccessful) throw Exception("HTTP ${r.code}"); r.body!!.byteStream().use { i -> f.outputStream().use { o -> i.copyTo(o) } } }
            f
        }.getOrNull()
    }

@Composable
private fun formImage(spec: Pair<Boolean, String>?, session: AGSSession, target: ConvTarget, retry: Int = 0): State<Pair<ImageBitmap?, Boolean>> {
    val ctx = LocalContext.current
    // The pair is (image, failed). The initial null-to-false means still loading, and changing
    // retry reruns the load.
    return produceState<Pair<ImageBitmap?, Boolean>>(initialValue = null to false, spec, retry) {
        if (spec == null) { value = null to true; return@produceState }
        val f = fetchMedia(ctx, session, target, spec) ?: run { value = null to true; return@produceState }
        val bm = withContext(Dispatchers.IO) { loadBitmap(f) }
        value = bm to (bm == null)
    }
}

private fun loadBitmap(f: File): ImageBitmap? {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, o)
    // Longest side divided by 1600, rounded up, never below 1: a 4000×3000 image gives ceil(2.5) =
    // 3. A failed bounds read leaves the sizes at -1, so the factor stays 1.
    val s = maxOf(1, ceil(maxOf(o.outWidth, o.outHeight) / 1600.0).toInt())
    // RGB_565 uses half the memory of ARGB_8888 but drops any alpha channel.
    val b = BitmapFactory.Options().apply { inSampleSize = s; inPreferredConfig = Bitmap.Config.RGB_565 }
    return BitmapFactory.decodeFile(f.path, b)?.asImageBitmap()
}
