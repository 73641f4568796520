package com.selvalio.ags.ui.xvid

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * Kho tệp nguồn trên máy, đặt tên theo sha; giữ bảng đường → sha và sha → kích thước.
 */
class AgsvSrcStore(val thuMuc: File) {

    constructor(ctx: Context) : this(File(ctx.filesDir, "agsv-src"))

    /** Đường → sha. */
    private val duongSha = HashMap<String, String>()
    /** sha → kích thước tệp. */
    private val kich = HashMap<String, Long>()

    val nguonMay = HashSet<String>()

    init {
        thuMuc.mkdirs()
    }

    /** Sha của đường: tra bảng, hoặc đọc từ đường tạm `@moi/<sha>.<đuôi>`. */
    fun shaCua(duong: String): String? {
        duongSha[duong]?.let { return it }
        if (!duong.startsWith(tienToTam)) return null
        // For example "@moi/<sha>.mp4" becomes the sha. Anything that is not exactly 64 hex
        // characters gives null.
        val sha = duong.removePrefix(tienToTam).substringBefore('.')
        return sha.takeIf { hopLeSha(it) }
    }

    /** Gộp bảng đường → sha và sha → kích thước. */
    fun capNhatBang(duong: Map<String, String>, tep: Map<String, Long>) {
        // Existing entries for the same key are overwritten.
        duongSha.putAll(duong)
        kich.putAll(tep)
    }

    /** Đường không tạm đầu tiên trỏ tới sha. */
    fun duongCuaSha(sha: String): String? =
        duongSha.entries.firstOrNull { it.value == sha && !it.key.startsWith(tienToTam) }?.key

    /** Chép tệp vào kho dưới tên sha.đuôi (khi chưa có đúng kích thước) rồi ghi vào bảng. */
    fun datTep(duong: String, file: File, sha: String, size: Long) {
        val dich = tenTep(duong, sha)
        // The copy is skipped when a file with this name already has the expected size. It goes to
        // a ".tai" file first and is then renamed, so an unfinished copy never carries the final
        // name.
        if (!dich.isFile || dich.length() != size) {
            val tmp = File(dich.path + ".tai")
            file.copyTo(tmp, overwrite = true)
            tmp.renameTo(dich)
        }
        duongSha[duong] = sha
        kich[sha] = size
    }

    /** Tệp trong kho có tên `sha.*`, không rỗng; bỏ qua tên bắt đầu bằng den-/still-/lop-. */
    fun timTheoSha(sha: String): File? {
        if (!hopLeSha(sha)) return null
        val prefix = "$sha."
        val rejectedPrefixes = listOf("den-", "still-", "lop-")
        // If the directory cannot be listed, listFiles gives null, and so does this method.
        return thuMuc.listFiles()
            ?.firstOrNull { f ->
                if (!f.isFile || f.length() <= 0L) return@firstOrNull false
                val name = f.name
                name.startsWith(prefix) && rejectedPrefixes.none { name.startsWith(it) }
            }
    }

    /** Tệp trong kho cho đường, null nếu chưa có (hoặc kích thước lệch). */
    fun local(duong: String): File? {
        val sha = shaCua(duong) ?: return null
        val f = tenTep(duong, sha)
        if (!f.isFile) return null
        // A sha with no recorded size counts as 0, so a file of any length is accepted.
        val want = kich[sha] ?: 0L
        return if (want <= 0L || f.length() == want) f else null
    }

    /** Như [local], nhưng khi chưa có thì tải theo sha từ cloud rồi lưu vào kho. */
    fun dam(duong: String, api: AgsvSuaAPI): File? {
        local(duong)?.let { return it }
        val sha = shaCua(duong) ?: return null
        if (!AgsvCloudDs.coHost(api.p)) return null
        // Any exception from the download counts as "not available".
        val bytes = runCatching { api.taiTep(sha) }.getOrNull() ?: return null   // lỗi ⇒ null
        val dung = kich[sha] ?: 0L
        // The size is checked only when one is recorded. Mismatched bytes are never written to the
        // store.
        if (dung > 0L && bytes.size.toLong() != dung) return null               // lệch kích thước — không lưu
        val dich = tenTep(duong, sha)
        val tmp = File(dich.path + ".tai")
        tmp.writeBytes(bytes)
        // If the rename fails, null is returned and the ".tai" file stays behind.
        return if (tmp.renameTo(dich)) dich else null
    }

    /** Đăng ký nguồn theo sha đã có trên máy. Trả (đường, là ảnh, lỗi); am = true thì không
     *  coi là ảnh. Chưa có trong bảng thì lưu dưới đường tạm `@moi/<sha>.<đuôi>`. */
    fun dangKyNguon(sha: String, am: Boolean = false): Triple<String, Boolean, String?> {
        val file = timTheoSha(sha)
            ?: return Triple(
                "", false,
                "ngu\u1ed3n ${sha.take(8)}\u2026 kh\u00f4ng c\u00f3 trong b\u1ed9 \u0111\u1ec7m m\u00e1y \u2014 ch\u1ec9 d\u00f9ng \u0111\u01b0\u1ee3c ngu\u1ed3n \u0111\u00e3 t\u1ea3i/\u0111\u00e3 ch\u1ecdn tr\u00ean m\u00e1y n\u00e0y (xem info nguon)",
            )
        val duoiAnh = setOf("jpg", "jpeg", "png", "heic", "webp")
        // When am is true the source is never treated as an image, whatever its extension.
        val vuongImg = !am && file.extension.lowercase().ifEmpty { "bin" } in duoiAnh
        // duongCuaSha skips temporary paths. A sha known only under "@moi/" is therefore
        // registered again under the same path, and datTep skips the copy when the size already
        // matches.
        val duong = duongCuaSha(sha) ?: run {
            val gia = "$tienToTam$sha.${file.extension.lowercase().ifEmpty { "bin" }}"
            val keNho = file.length()
            // Sources that are empty or over 300 MiB (314,572,800 bytes) are refused before any
            // copy is made.
            if (keNho <= 0 || keNho > 300 * 1024 * 1024) return Triple("", vuongImg, "ngu\u1ed3n qu\u00e1 l\u1edbn ho\u1eb7c r\u1ed7ng")
            datTep(gia, file, sha, keNho)
            gia
        }
        return Triple(duong, vuongImg, null)
    }

    /** Như [dangKyNguon], kèm thời lượng (giây) khi nguồn là video. */
    fun nguonThemCanh(sha: String): AgsvApEnv.NguonTL {
        val file = timTheoSha(sha)
            ?: return AgsvApEnv.NguonTL(
                "", false, null,
                "ngu\u1ed3n ${sha.take(8)}\u2026 kh\u00f4ng c\u00f3 trong b\u1ed9 \u0111\u1ec7m m\u00e1y \u2014 ch\u1ec9 th\u00eam \u0111\u01b0\u1ee3c ngu\u1ed3n \u0111\u00e3 t\u1ea3i/\u0111\u00e3 ch\u1ecdn tr\u00ean m\u00e1y n\u00e0y",
            )
        val duoiAnh = setOf("jpg", "jpeg", "png", "heic", "webp")
        val laAnh = file.extension.lowercase().ifEmpty { "bin" } in duoiAnh
        val duong = duongCuaSha(sha) ?: run {
            val gia = "$tienToTam$sha.${file.extension.lowercase().ifEmpty { "bin" }}"
            val keNho = file.length()
            if (keNho <= 0 || keNho > 300 * 1024 * 1024)
                return AgsvApEnv.NguonTL("", laAnh, null, "ngu\u1ed3n qu\u00e1 l\u1edbn ho\u1eb7c r\u1ed7ng")
            datTep(gia, file, sha, keNho)
            gia
        }
        // Images get no duration. A missing, zero or unreadable duration, or any exception, gives
        // null. The millisecond value is converted to seconds, so 2500 becomes 2.5.
        val dai = if (laAnh) null else runCatching {
            MediaMetadataRetriever().run {
                try { setDataSource(file.path)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L } finally { runCatching { release() } }
            }.let { it / 1000.0 }.takeIf { it.isFinite() && it > 0 }
        }.getOrNull()
        return AgsvApEnv.NguonTL(duong, laAnh, dai, null)
    }

    /** Tên tệp trong kho: sha + đuôi của đường (mặc định bin). */
    private fun tenTep(duong: String, sha: String): File {
        // The extension comes after the last '.'. A path with no dot gets "bin".
        val ext = duong.substringAfterLast('.', "bin").lowercase()
        return File(thuMuc, "$sha.${ext.ifEmpty { "bin" }}")
    }

    companion object {
        /** Tiền tố đường tạm cho nguồn chưa có trong bảng: `@moi/<sha>.<đuôi>`. */
        const val tienToTam = "@moi/"

        /** Đúng 64 ký tự hex. */
        fun hopLeSha(sha: String): Boolean =
            sha.length == 64 && sha.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    }
}
