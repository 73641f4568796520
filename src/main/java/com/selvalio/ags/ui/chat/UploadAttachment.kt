package com.selvalio.ags.ui.chat

import android.content.Context
import android.net.Uri
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.QNMediaPrep
import java.io.FileOutputStream

/** Tải 1 tệp đính kèm lên host (blocking). Ảnh/video không phải HD được nén trước khi tải;
 *  tệp tạm luôn được dọn ở finally. */
@Throws(Exception::class)
fun uploadAttachment(
    context: Context,
    uri: Uri,
    mimeAll: String,
    edit: ChipEdit?,
    name: String,
    hd: Boolean,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    chip: AttachChip,
): Pair<String, String> {
    var size = 0L
    // Size stays 0 when the query returns no cursor or no row, so files of unknown size pass the
    // limit check.
    context.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) size = cursor.getLong(0)
    }
    // 100 MiB is 104,857,600 bytes; a 157,286,400-byte file is reported as 150 MB.
    if (size > 100L * 1024 * 1024) {
        throw Exception("File ${Math.round(size / 1_048_576.0)} MB — vượt trần 100 MB của máy chủ.")
    }
    val mime = mimeAll

    // Tên đã chỉnh sửa (nếu có) thay cho tên gốc.
    var upName = edit?.name ?: name

    val tmp = java.io.File(context.cacheDir, "attach-${System.currentTimeMillis()}-${tmpFileName(name)}")
    var upload = tmp
    try {
        // GIFs skip JPEG compression and are sent byte for byte.
        if (!hd && mime.startsWith("image/") && mime != "image/gif") {
            // Ảnh thường: nén sang JPEG; nén không được thì gửi bản gốc.
            if (ImageCompress.compress(context, uri, tmp)) {
                // Built from the chosen name, so an edited name is kept here; "photo.png"
                // becomes "photo.jpg", and "photo" becomes "photo.jpg".
                upName = upName.substringBeforeLast('.', upName) + ".jpg"
            } else {
                val input = context.contentResolver.openInputStream(uri) ?: throw Exception("Không đọc được tệp")
                input.use { FileOutputStream(tmp).use { output -> it.copyTo(output) } }
            }
        } else if (!hd && mime.startsWith("video/")) {
            // Video thường: chép ra tệp tạm rồi thử nén cho chat.
            val input = context.contentResolver.openInputStream(uri) ?: throw Exception("Không đọc được tệp")
            input.use { FileOutputStream(tmp).use { output -> it.copyTo(output) } }
            val prep = QNMediaPrep.compressForChat(context, tmp, name, mime)
            if (prep != null) {
                // Upload may now be a separate file, which finally deletes.
                upload = prep.first
                upName = prep.second
            }
        } else {
            val input = context.contentResolver.openInputStream(uri) ?: throw Exception("Không đọc được tệp")
            input.use { FileOutputStream(tmp).use { output -> it.copyTo(output) } }
        }
        val client = HostClient(context, session, target)
        val up = client.uploadFile(conversation.id, upload, upName) { p -> chip.progress = p.toFloat() }
        if (mime.startsWith("image/")) {
            // Giữ bản sao cục bộ để chip hiển thị ảnh thật.
            runCatching {
                val dir = java.io.File(context.cacheDir, "shared").apply { mkdirs() }
                val local = java.io.File(dir, "chiplocal-${chip.id}-${upload.name}")
                // The copy must happen here, before finally deletes the upload file.
                upload.copyTo(local, overwrite = true)
                chip.local = local
            }
        }
        return up
    } finally {
        tmp.delete()
        if (upload != tmp) upload.delete()   // file đã nén (nếu có)
        QNMediaPrep.clearPrepDir(context)
    }
}

/** Giữ tên tệp trong một thành phần đường dẫn duy nhất. */
private fun tmpFileName(name: String): String =
    name.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
