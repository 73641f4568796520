package com.selvalio.ags.ui.view

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNMediaPrep
import com.selvalio.ags.net.QuickNotesClient

import java.io.File

import kotlin.jvm.internal.Ref

/** Nén + gửi file lên, rồi tạo block phương tiện trỏ tới `fileId`.
 *  Trả `(fileId, id ghi chú)`. Không nhận ra loại tệp -> throw `Exception(tiếng Việt)`.
 *  Xong (kể cả khi lỗi) thì xoá `f` và bản nén. */
internal fun sidePanelUploadNote(
    ctx: Context,
    sess: AGSSession,
    f: File,
    filename: String,
    upKind: Ref.ObjectRef<QNBlock.Kind?>,
    busy: MutableState<String?>,
): Pair<String, Long> {
    var compressed: File? = null
    try {
        val c = QuickNotesClient(ctx, sess)
        busy.value = "Đang nén…"
        val prepared = QNMediaPrep.prepare(ctx, f, filename)
        val up = prepared ?: (f to filename)
        // Chỉ coi là bản nén khi khác file gốc.
        if (up.first != f) compressed = up.first
        busy.value = "Đang gửi tệp lên…"
        // uploadMediaInfo: trả (fileId, loại tệp).
        val (fid, kindClient) = c.uploadMediaInfo(up.first, up.second)
        // Không rõ loại thì đoán theo đuôi tệp.
        val kind = QNBlock.Kind.of(kindClient)
            ?: QNBlock.Kind.of(ViewItem.kindForExtension(up.first.extension).let { if (it == "file") "" else it })
            ?: throw Exception("Tệp này không phải ghi âm, ảnh hay video")
        val row = c.createBlocks(listOf(QNBlock(kind = kind, fileId = fid)))
        // upKind is assigned only after the block is created, so if any step throws it keeps its
        // previous value.
        upKind.element = kind
        return fid to row.id
    } finally {
        // The source file is deleted even when upload fails, so a caller cannot retry with the
        // same f.
        f.delete()
        compressed?.delete()
        busy.value = null
    }
}
