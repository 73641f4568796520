package com.selvalio.ags.ui.xvid

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** Tách nền ảnh bằng ML Kit Subject Segmentation. Bản này chưa có engine nên [tach] luôn báo lỗi. */
object AgsvTachNen {

    /** Engine tách nền có trên bản này? */
    fun coThe(): Boolean = false

    sealed class Loi : Exception() {
        data object KhongChuThe : Loi()        // không thấy chủ thể
        data class Hong(val s: String) : Loi() // ảnh hỏng hoặc chưa có engine
    }

    /** Lỗi cho người dùng đọc. */
    fun chu(e: Throwable): String = when (e) {
        is Loi.KhongChuThe -> "Không thấy chủ thể rõ ràng trong ảnh để tách nền."
        is Loi.Hong -> "Máy này không tách nền được (${e.s})."
        else -> "Không tách nền được."
    }

    /**
     * The caller maps any Loi to a message through chu().
     */
    @Throws(Loi.Hong::class, Loi.KhongChuThe::class)
    fun tach(ctx: Context, nguon: Uri): File {
        val s = nguon.toString()
        if (s.isEmpty()) throw Loi.Hong("không đọc được ảnh")
        // coThe() returns false, so every call ends here with Loi.Hong.
        if (!coThe()) throw Loi.Hong("chưa có ML Kit Subject Segmentation trên bản này")
        throw Loi.KhongChuThe
    }

    /** Kiểm tra file ảnh rồi tách qua Uri của file. */
    fun tachFile(ctx: Context, f: File): File {
        // An unreadable file is reported before the engine check.
        if (!hopLeAnh(f)) throw Loi.Hong("không đọc được ảnh")
        return tach(ctx, Uri.fromFile(f))
    }

    /** Đọc kích thước ảnh mà không giải mã điểm ảnh; hợp lệ khi rộng và cao > 0. */
    fun hopLeAnh(f: File): Boolean {
        return try {
            // With bounds-only decoding, decodeFile returns no bitmap and only fills
            // outWidth/outHeight, which stay non-positive on failure.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opts)
            opts.outWidth > 0 && opts.outHeight > 0
        } catch (_: Throwable) {
            false
        }
    }
}
