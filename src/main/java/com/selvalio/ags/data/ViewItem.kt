package com.selvalio.ags.data

import com.selvalio.ags.util.str
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Một tệp trong "Mở gần đây".
 * [name]/[ext]/[kind]/[size] là siêu dữ liệu hiển thị; tệp gốc nằm ở
 * [origin]. [content] giữ nội dung đi kèm (nếu có).
 */
data class ViewItem(
  val uid: String = UUID.randomUUID().toString(),
  val name: String,
  val ext: String,
  val kind: String,
  val size: Int = 0,
  val content: String? = null,
  val goto: String? = null,
  val origin: ViewOrigin,
  val title: String? = null,
  val heThong: Boolean? = null,
  val conv: String? = null,
  val study: Boolean = false,
) {
  /** Khóa ổn định theo nguồn gốc ("local:" hoặc "remote:" + đường dẫn). */
  val key: String
    get() = when (val o = origin) {
      is ViewOrigin.Local -> "local:${o.path}"
      is ViewOrigin.Remote -> "remote:${o.path}"
    }

  /** Nội dung dạng văn bản (markdown hoặc mã). */
  val isText get() = kind == "markdown" || kind == "code"

  /** Đường tệp local nếu nằm trên thiết bị, ngược lại null. */
  val localPath: String? get() = (origin as? ViewOrigin.Local)?.path

  /** Đường dẫn nguồn (local hoặc remote). */
  val sourcePath: String get() = when (val o = origin) {
    is ViewOrigin.Local -> o.path
    is ViewOrigin.Remote -> o.path
  }

  /** Khóa đệm: URL remote nếu có, ngược lại [key]. */
  val cacheKey: String get() = (origin as? ViewOrigin.Remote)?.url ?: key

  /** Serialize sang JSON; trường null được ghi là JSONObject.NULL. */
  fun toJson(): JSONObject {
    // JSONObject.NULL keeps each key present even when the value is null. Putting a plain null
    // would remove the key instead.
    val o = JSONObject()
      .put("uid", uid).put("name", name).put("ext", ext).put("kind", kind).put("size", size)
      .put("content", content ?: JSONObject.NULL)
      .put("goto", goto ?: JSONObject.NULL)
      .put("title", title ?: JSONObject.NULL)
      .put("heThong", heThong ?: JSONObject.NULL)
      .put("conv", conv ?: JSONObject.NULL)
    // A Local origin has no url. fromJson reads "url" only for a remote origin.
    o.put("origin", when (val x = origin) {
      is ViewOrigin.Local -> JSONObject().put("t", "local").put("path", x.path)
      is ViewOrigin.Remote -> JSONObject().put("t", "remote").put("url", x.url).put("path", x.path)
    })
    return o
  }

  companion object {
    /** Khôi phục từ JSON lưu trữ; null nếu thiếu origin. */
    fun fromJson(o: JSONObject): ViewItem? {
      val og = o.optJSONObject("origin") ?: return null
      // Any "t" other than "local", including a missing one, is read back as a Remote origin.
      val origin = if (og.str("t") == "local") ViewOrigin.Local(og.str("path"))
                   else ViewOrigin.Remote(og.str("url"), og.str("path"))
      // toJson never writes study and this call never reads it, so a restored item always has
      // study = false. Empty strings for content, goto, title and conv come back as null, and an
      // empty kind comes back as "file".
      return ViewItem(
        uid = o.str("uid").ifEmpty { UUID.randomUUID().toString() },
        name = o.str("name"), ext = o.str("ext"),
        kind = o.str("kind").ifEmpty { "file" },
        size = o.optInt("size"),
        content = o.str("content").takeIf { it.isNotEmpty() },
        goto = o.str("goto").takeIf { it.isNotEmpty() },
        origin = origin,
        title = o.str("title").takeIf { it.isNotEmpty() },
        heThong = if (o.has("heThong") && !o.isNull("heThong")) o.optBoolean("heThong") else null,
        conv = o.str("conv").takeIf { it.isNotEmpty() },
      )
    }

    /** Dựng ViewItem cho một tệp local. */
    fun local(path: String): ViewItem {
      val f = File(path)
      // A name with no dot gives ext "." and kind "file". For "a.tar.gz" only "gz" is used.
      val ext = f.extension.lowercase()
      // length() is 0 for a missing file. toInt() keeps only the low 32 bits, so a 3 GiB file gets
      // a negative size.
      return ViewItem(
        name = f.name, ext = ".$ext",
        kind = kindForExtension(ext), size = f.length().toInt(),
        origin = ViewOrigin.Local(path),
      )
    }

    /** Dựng ViewItem từ [ViewShow]. */
    fun fromShow(s: ViewShow): ViewItem = ViewItem(
      name = s.name, ext = s.ext, kind = s.kind, size = s.size,
      content = s.content, goto = s.goto, origin = ViewOrigin.Remote(s.url, s.path),
      title = s.title, heThong = s.heThong, conv = s.conv, study = s.study,
    )

    /** Loại của một đuôi tệp (có hoặc không có dấu chấm đầu). */
    fun kindForExtension(raw: String): String = when (raw.lowercase().removePrefix(".")) {
      "md", "markdown", "mkd", "mdown" -> "markdown"
      "htm", "html" -> "html"
      "pdf" -> "pdf"
      "jpg", "jpeg", "png", "gif", "webp", "svg", "bmp", "ico", "avif", "heic" -> "image"
      "mp4", "webm", "ogv", "mkv", "mov", "avi", "m4v" -> "video"
      "mp3", "m4a", "ogg", "wav", "flac", "aac", "oga", "caf" -> "audio"
      "txt", "log",
      "py", "js", "ts", "jsx", "tsx", "java", "kt", "swift", "go", "rs", "c", "h", "cpp", "hpp",
      "rb", "php", "sh", "bash", "zsh", "sql", "json", "yaml", "yml", "toml", "ini",
      "csv", "tsv", "xml", "css", "scss", "m", "mm", "conf" -> "code"
      else -> "file"
    }

    /** Nhãn hiển thị của một loại tệp. */
    fun kindLabel(kind: String): String = when (kind) {
      "markdown" -> "Markdown"
      "code" -> "Mã"
      "html" -> "Trang web"
      "image" -> "Ảnh"
      "pdf" -> "PDF"
      "video" -> "Video"
      "audio" -> "Âm thanh"
      "form" -> "Form"
      else -> "Tệp"
    }
  }

  /** Tên hiển thị: tiêu đề nếu có, ngược lại tên tệp. */
  val label: String get() = title?.takeIf { it.isNotBlank() } ?: name
}
