/*
 * Takes a file that a web page sends through a JavaScript interface as base64 chunks, writes it
 * into its own cache directory, then publishes it to MediaStore or, on older systems, hands it to
 * an external opener. Calls come in the order begin, then chunk any number of times, then end or
 * abort. The id that begin returns keys the open map, which holds each transfer's output stream,
 * target file, mime type and running byte count. The script in the companion object drives this
 * sequence from the page, sending 512 KiB slices.
 */
package com.selvalio.ags.ui.view

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap

import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.util.SharedCache

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Cầu nối JS cho web gửi file theo từng khúc base64, rồi lưu file vào MediaStore.
 */
internal class AgsFileBridge(private val ctx: Context) {

    /**
     * bytes is the running total of decoded bytes written so far, checked against MAX_BYTES before
     * each write.
     */
    private data class Incoming(val file: File, val out: OutputStream, val mime: String, var bytes: Int = 0)

    /**
     * An entry lives from begin until end, abort or an oversized chunk removes it. With an unknown
     * id, chunk returns false and end and abort do nothing.
     */
    private val open = HashMap<String, Incoming>()
    /**
     * Posts toasts and the external open to the main looper, because JavascriptInterface methods
     * run off the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun toast(m: String) = AppToast.show(m)

    /**
     * For example, "docs/report.pdf" is stored as "report.pdf", and "dir/" falls back to "file".
     */
    @JavascriptInterface
    @Throws(FileNotFoundException::class)
    fun begin(name: String, mime: String): String {
        // chỉ lấy tên gốc; tên rỗng, "." hoặc ".." thành "file"
        val base = name.substringAfterLast('/').trim().ifEmpty { "file" }
            .let { if (it == "." || it == "..") "file" else it }
        // mỗi file một thư mục riêng để không trùng tên
        val dir = SharedCache.dir(ctx, "ags-file-${UUID.randomUUID()}")
        val f = File(dir, base)
        val id = UUID.randomUUID().toString()
        /**
         * The stream opens here, so the file exists at once. A failure to open propagates to the
         * caller and leaves no map entry.
         */
        open[id] = Incoming(f, FileOutputStream(f), mime)
        return id
    }

    @JavascriptInterface
    fun chunk(id: String, b64: String): Boolean = runCatching {
        // A decode or write error is caught and reported as false. The script then calls abort.
        val inc = open[id] ?: return@runCatching false
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // With a 33,554,432-byte cap, 64 slices of 524,288 bytes fit exactly, since the check is
        // strictly greater, and a 65th slice triggers the teardown.
        if (inc.bytes + bytes.size > MAX_BYTES) {
            open.remove(id); runCatching { inc.out.close() }; inc.file.delete()
            main.post { toast("File quá lớn (tối đa 32 MB) — đã huỷ") }
            return@runCatching false
        }
        inc.out.write(bytes)
        inc.bytes += bytes.size
        true
    }.getOrDefault(false)

    @JavascriptInterface
    fun end(id: String) {
        // The entry is removed before saving, so a repeated end for the same id does nothing.
        val inc = open.remove(id) ?: return
        runCatching { inc.out.close() }
        save(inc.file, inc.mime)
    }

    @JavascriptInterface
    fun abort(id: String) {
        open.remove(id)?.let { runCatching { it.out.close() }; it.file.delete() }
    }

    // ── lưu ─────────────────────────────────────────
    private fun save(f: File, mime: String) {
        // When no mime type is given, it is guessed from the lowercased extension; "photo.JPG"
        // looks up "jpg". An unknown extension becomes application/octet-stream.
        val m = mime.ifEmpty {
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(f.extension.lowercase()) ?: "application/octet-stream"
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // chọn bộ sưu tập MediaStore theo loại file
            val dest = WebSaveTarget.of(m)
            val collection = when (dest) {
                WebSaveTarget.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                WebSaveTarget.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                WebSaveTarget.FILE -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            // Photos and videos are inserted with IS_PENDING set to 1, and it is cleared at the
            // end of the copy so the item becomes visible. Downloads skip this flag.
            val pending = dest != WebSaveTarget.FILE
            var uri: Uri? = null
            val ok = runCatching {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, m)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, dest.relativePath)
                    if (pending) put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = ctx.contentResolver
                // nhớ uri đã chèn để xoá dòng đó nếu bước chép sau lỗi
                val out = resolver.insert(collection, values)!!.also { uri = it }
                resolver.openOutputStream(out)!!.use { o ->
                    f.inputStream().use { it.copyTo(o) }
                }
                if (pending) {
                    val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    resolver.update(out, done, null, null)
                }
            }.isSuccess
            // If any step failed after the insert, the half-written row is deleted.
            if (!ok) uri?.let { runCatching { ctx.contentResolver.delete(it, null, null) } }
            // Removes the per-file cache directory that begin created, whether or not the save
            // succeeded.
            f.parentFile?.deleteRecursively()
            toast(
                when {
                    !ok -> "Không lưu được ${f.name}"
                    dest == WebSaveTarget.FILE -> "Đã lưu ${f.name} vào Tải xuống/AGS"
                    else -> "Đã lưu ${f.name} vào app Ảnh (Photos)"
                }
            )
        } else {
            // Below API 29 nothing is inserted into MediaStore. The cached file is opened
            // externally on the main thread, and it is left in the cache.
            main.post {
                if (!openExternally(ctx, f, m)) toast("Không lưu được ${f.name}")
            }
        }
    }

    companion object {
        const val MAX_BYTES = 32 * 1024 * 1024

        // Script chặn file blob trên trang (sự kiện "ags:file", postMessage, link tải blob:)
        // và gửi sang AgsFile theo từng khúc; mỗi blob chỉ gửi một lần.
        const val JS =
            "(function(){ if(window.__agsFileBridge||!window.AgsFile) return; window.__agsFileBridge=true; var H=window.AgsFile, CH=512*1024, sent=new WeakSet();\n" +
            " function b64(u){var s=\"\";for(var i=0;i<u.length;i+=0x8000)s+=String.fromCharCode.apply(null,u.subarray(i,i+0x8000));return btoa(s);}\n" +
            " async function send(n,m,b){var id=H.begin(String(n||\"file\"),String(m||b.type||\"\"));try{for(var o=0;o<b.size;o+=CH){var u=new Uint8Array(await b.slice(o,o+CH).arrayBuffer());if(!H.chunk(id,b64(u)))throw new Error(\"khúc hỏng\");}H.end(id);}catch(e){H.abort(id);throw e;}}\n" +
            " function take(d){if(!d||!(d.blob instanceof Blob)||sent.has(d.blob))return false;sent.add(d.blob);send(d.name,d.mime,d.blob).catch(function(e){console.error(\"ags:file\",e);});return true;}\n" +
            " window.addEventListener(\"ags:file\",function(e){if(take(e.detail))e.preventDefault();});\n" +
            " window.addEventListener(\"message\",function(e){var d=e.data;if(!d||d.type!==\"ags:file\"||e.source!==window)return;if(take(d))window.postMessage({type:\"ags:file:ok\",name:d.name},\"*\");});\n" +
            " document.addEventListener(\"click\",function(e){var a=e.target&&e.target.closest&&e.target.closest(\"a[download]\");if(!a||!a.href||a.href.indexOf(\"blob:\")!==0)return;e.preventDefault();fetch(a.href).then(function(r){return r.blob();}).then(function(b){return send(a.getAttribute(\"download\")||\"file\",b.type,b);}).catch(function(x){console.error(x);});},true);})();"
    }
}
