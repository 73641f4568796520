/*
 * Keeps imported files in an app-private folder under filesDir, with a JSON index beside it that
 * maps each file name to its hash, import time, source tag and kind. init (or ensure) must run
 * before anything else, because every other path reads the application context stored there and
 * ctx() throws without it. importFile hashes the source and either reuses an existing entry with
 * the same SHA-256 or copies the file under a unique name, then rewrites the index. importBytes
 * and rememberView feed into it through a temp file or a stub. list rebuilds Items from the folder
 * merged with the index, and each index write bumps rev so observing Compose UI recomposes.
 */
package com.selvalio.ags.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Kho file của View AGS.
 * App-private: files/AGSInbox/ + index JSON.
 */
object AgsInbox {
    private const val FOLDER = "AGSInbox"
    private const val INDEX = "ags-inbox-index.json"

    /**
     * Index value for one stored file; the key in the index map is the file name in the folder.
     */
    private data class Meta(val hash: String, val importedAt: Long, val source: String, val kind: String)

    /** một file trong kho, kèm metadata */
    data class Item(
        val id: String,              // tên file trong thư mục
        val name: String,
        val path: String,
        val byteCount: Long,
        val importedAt: Long,
        val kind: String,
        val source: String,          // nguồn nhập, vd "view", "import"
    ) {
        /**
         * Uses integer division below 1 MB, so 1536 bytes shows "1 KB", while 1572864 shows "1.5
         * MB" in the default locale's number format.
         */
        val sizeText: String
            get() = when {
                byteCount < 1024 -> "$byteCount B"
                byteCount < 1024 * 1024 -> "${byteCount / 1024} KB"
                else -> "%.1f MB".format(byteCount / (1024.0 * 1024.0))
            }
    }

    private var app: Context? = null

    fun init(ctx: Context) {
        // Only the first call has any effect, and it keeps the application context rather than the
        // caller's context.
        if (app != null) return
        app = ctx.applicationContext
        File(app!!.filesDir, FOLDER).mkdirs()
    }

    private fun ctx(): Context = app ?: error("AgsInbox.init chưa gọi")

    /**
     * Recreates the folder on every call in case it was removed since init.
     */
    fun dir(): File = File(ctx().filesDir, FOLDER).apply { mkdirs() }

    fun ensure(ctx: Context): AgsInbox {
        init(ctx)
        return this
    }

    private fun indexFile() = File(ctx().filesDir, INDEX)

    /**
     * Any parse failure yields an empty map, including a single entry that is not an object. The
     * next save then writes only what was added after that.
     */
    private fun loadIndex(): MutableMap<String, Meta> {
        val f = indexFile()
        if (!f.isFile) return mutableMapOf()
        return runCatching {
            val j = JSONObject(f.readText())
            buildMap {
                j.keys().asSequence().forEach { k ->
                    val o = j.getJSONObject(k)
                    put(k, Meta(
                        o.optString("hash"),
                        o.optLong("importedAt"),
                        o.optString("source", "import"),
                        o.optString("kind", "file"),
                    ))
                }
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    private fun saveIndex(map: Map<String, Meta>) {
        val j = JSONObject()
        map.forEach { (k, m) ->
            j.put(k, JSONObject()
                .put("hash", m.hash).put("importedAt", m.importedAt)
                .put("source", m.source).put("kind", m.kind))
        }
        // Rewrites the whole index each time and then bumps rev, so UI observing it redraws after
        // any change.
        indexFile().writeText(j.toString())
        rev++
    }

    /** bump mỗi lần repo đổi — UI đọc để tự vẽ lại */
    var rev by mutableStateOf(0)
        private set

    /**
     * Reads in 1 MiB chunks. An I/O error returns "", and importFile treats that as having no hash
     * and skips dedup.
     */
    private fun sha256(file: File): String = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { inp ->
            val buf = ByteArray(1 shl 20)
            while (true) {
                val n = inp.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    private fun fileNameOf(preferred: String): String {
        // Keeps only the last path segment, so stored names stay inside the folder. "." and ".."
        // become blank, which uniqueName replaces with "file".
        val n = preferred.substringAfterLast('/')
        return if (n == "." || n == "..") "" else n
    }

    /**
     * If "a.txt" is taken, this tries "a-2.txt", then "a-3.txt" and so on. A name without a dot,
     * like "notes", becomes "notes-2".
     */
    private fun uniqueName(preferred: String): String {
        val base = fileNameOf(preferred).ifBlank { "file" }
        if (!File(dir(), base).exists()) return base
        val stem = base.substringBeforeLast('.', base)
        val ext = base.substringAfterLast('.', "").let { if (it == base) "" else ".$it" }
        var n = 2
        while (true) {
            val candidate = "$stem-$n$ext"
            if (!File(dir(), candidate).exists()) return candidate
            n++
        }
    }

    fun list(): List<Item> {
        init(ctx())
        val idx = loadIndex()
        // A null listFiles result gives an empty list. Files with no index entry use lastModified,
        // the kind from their extension and the source "import". Results are newest first.
        return dir().listFiles()?.filter { it.isFile }
            ?.map { f ->
                val meta = idx[f.name]
                Item(
                    id = f.name,
                    name = f.name,
                    path = f.absolutePath,
                    byteCount = f.length(),
                    importedAt = meta?.importedAt ?: f.lastModified(),
                    kind = meta?.kind?.ifBlank { ViewItem.kindForExtension(f.extension.lowercase(Locale.ROOT)) } ?: ViewItem.kindForExtension(f.extension.lowercase(Locale.ROOT)),
                    source = meta?.source ?: "import",
                )
            }
            ?.sortedByDescending { it.importedAt } ?: emptyList()
    }

    /**
     * Import file vào Inbox. Dedup theo SHA-256: nếu đã có thì chỉ cập nhật importedAt và source.
     * Tự đổi tên nếu bị trùng tên.
     */
    @Synchronized
    fun importFile(source: File, preferredName: String? = null, sourceTag: String = "import", kind: String? = null): Item? {
        // Returns null when the source is not a regular file, before anything is hashed or copied.
        if (!source.isFile) return null
        init(ctx())
        val hash = sha256(source)
        val idx = loadIndex()
        if (hash.isNotEmpty()) {
            // A hash match counts only if that file still exists. Otherwise the old key stays in
            // the index and a fresh copy is stored.
            val dup = idx.entries.firstOrNull { it.value.hash == hash }?.key
            if (dup != null && File(dir(), dup).isFile) {
                // đã có — chỉ cập nhật thời điểm và nguồn
                idx[dup] = idx[dup]!!.copy(importedAt = System.currentTimeMillis(), source = sourceTag)
                saveIndex(idx)
                // Returns the Item rebuilt by list, so the caller sees the refreshed importedAt.
                return list().firstOrNull { it.id == dup }
            }
        }
        val name = uniqueName(preferredName ?: source.name)
        val dest = File(dir(), name)
        source.copyTo(dest, overwrite = true)
        val k = kind ?: ViewItem.kindForExtension(dest.extension)
        // If hashing the source failed, the hash comes from the copy instead.
        idx[name] = Meta(hash.ifEmpty { sha256(dest) }, System.currentTimeMillis(), sourceTag, k)
        saveIndex(idx)
        return list().firstOrNull { it.id == name }
    }

    /** Lưu bytes (vd text server) thành file trong Inbox */
    fun importBytes(name: String, bytes: ByteArray, sourceTag: String = "import", kind: String? = null): Item? {
        init(ctx())
        // The nanoTime part keeps temp names distinct. The temp file is removed in finally even if
        // the import throws, and the stored name comes from name, not from the temp path.
        val tmp = File(ctx().cacheDir, "inbox-tmp-${System.nanoTime()}-${fileNameOf(name)}")
        tmp.writeBytes(bytes)
        return try { importFile(tmp, name, sourceTag, kind) } finally { tmp.delete() }
    }

    /**
     * Ghi nhớ một ViewItem đang xem vào Inbox.
     * - Local: nhập file thật (kèm dedup).
     * - Text server: lưu nội dung text. Còn lại: ghi file stub trỏ về đường dẫn server.
     */
    fun rememberView(item: ViewItem) {
        init(ctx())
        when (val o = item.origin) {
            is ViewOrigin.Local -> File(o.path).takeIf { it.isFile }?.let {
                importFile(it, item.name, "view", item.kind)
            }
            is ViewOrigin.Remote -> {
                val c = item.content
                // Remote text goes through importBytes as UTF-8, so it is deduplicated like any
                // import.
                if (!c.isNullOrEmpty() && item.isText) {
                    val nm = item.name.ifBlank { "view.txt" }
                    importBytes(nm, c.toByteArray(Charsets.UTF_8), "view", item.kind)
                } else {
                    // bản "link" — không có bytes trên client, lưu metadata trỏ về server
                    val name = uniqueName(item.name.ifBlank { "remote.bin" })
                    val stub = File(dir(), name)
                    if (!stub.exists()) {
                        stub.writeText("ags-view:${o.path}\n")
                        val idx = loadIndex()
                        idx[stub.name] = Meta(sha256(stub), System.currentTimeMillis(), "view", item.kind)
                        saveIndex(idx)
                    }
                }
            }
        }
    }

    @Synchronized
    fun delete(item: Item) {
        init(ctx())
        // Removes the file first, then its index entry.
        File(item.path).delete()
        val idx = loadIndex()
        idx.remove(item.id)
        saveIndex(idx)
    }

    /** Đổi tên tệp, giữ metadata; tên đã có thì đánh số như khi nhập. Null khi không đổi được. */
    @Synchronized
    fun rename(item: Item, newName: String): Item? {
        init(ctx())
        // Renaming to the item's current name still yields a numbered name such as "a-2.txt",
        // because the file itself already occupies that name.
        val name = uniqueName(newName)
        if (!File(item.path).renameTo(File(dir(), name))) return null
        val idx = loadIndex()
        // Metadata moves to the new key only if the old name had an index entry.
        idx.remove(item.id)?.let { idx[name] = it }
        saveIndex(idx)
        return list().firstOrNull { it.id == name }
    }

    /** seed dữ liệu mẫu */
    fun seedMock() {
        init(ctx())
        // Seeding again adds no duplicates, because identical bytes match by hash and only
        // importedAt and source are refreshed.
        importBytes("bao-cao.md", "# Báo cáo mẫu\n\nTệp **Inbox** từ ags view.\n".toByteArray(Charsets.UTF_8), "view", "markdown")
        importBytes("main.kt", "fun main() = println(\"Inbox\")\n".toByteArray(Charsets.UTF_8), "view", "code")
        importBytes("ghi-chu.txt", "Ghi chú từ ags view / chia sẻ.\n".toByteArray(Charsets.UTF_8), "view", "code")
    }
}
