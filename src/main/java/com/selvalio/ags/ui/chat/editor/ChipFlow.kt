package com.selvalio.ags.ui.chat.editor

/**
 * Logic thuần cho chip ảnh đã gửi, tách khỏi UI (ImageEditorScreen).
 */
object ChipFlow {

    /** Thời gian (ms) highlight chip vừa thêm. */
    const val HIGHLIGHT_MS = 5000L

    /**
     * Cho phép bấm "Sửa" trên chip khi không có chip nào đang sửa, không có upload nào
     * đang chạy và `phase == "done"`.
     */
    fun canEdit(editingChip: Boolean, anyUploading: Boolean, phase: String): Boolean =
        !editingChip && !anyUploading && phase == "done"

    /** Tên mới cho ảnh đã sửa: "<gốc>-sua.png" nếu file đã sửa, ngược lại "<gốc>-sua.<ext>".
     *  Lấy phần trước DẤU CHẤM CUỐI ⇒ "a.b.png"→"a.b". */
    fun editedName(displayName: String, fileIsEdited: Boolean, ext: String): String =
        "${displayName.substringBeforeLast('.', displayName)}-sua.${if (fileIsEdited) "png" else ext}"

    /** Đưa id mới LÊN ĐẦU danh sách chip. */
    fun prependNew(chipIds: List<Long>, newId: Long): List<Long> = listOf(newId) + chipIds

    /** Upload lỗi: gỡ chip [newId] khỏi danh sách + TẮT highlight nếu nó đang trỏ chính chip này. */
    fun onFail(chipIds: List<Long>, newId: Long, highlight: Long?): Pair<List<Long>, Long?> =
        chipIds.filterNot { it == newId } to
            (if (highlight == newId) null else highlight)

    /** Bỏ chip [oldId] khỏi danh sách. */
    fun onSuccess(chipIds: List<Long>, oldId: Long): List<Long> = chipIds.filterNot { it == oldId }

    /**
     * Thay NGUYÊN dòng `[Đã upload <oldPath>]` trong [input] bằng `[Đã upload <newPath>]`,
     * GIỮ VỊ TRÍ dòng đó (text xung quanh y nguyên). Không có dòng cũ ⇒ append cuối.
     */
    fun replaceUploaded(input: String, oldPath: String, newPath: String): String {
        val oldLine = "[Đã upload $oldPath]"
        val newLine = "[Đã upload $newPath]"
        // Only the first match is replaced. The closing bracket in oldLine stops path "a" from
        // matching "[Đã upload a.png]".
        val i = input.indexOf(oldLine)
        // Example: "hi [Đã upload a.png] ok" with a.png→b.png gives "hi [Đã upload b.png] ok".
        // With no match, blank input becomes only the new line plus a trailing space. Other input
        // gets a newline before it.
        return if (i >= 0) input.replaceRange(i, i + oldLine.length, newLine)
        else (if (input.isBlank()) "" else "$input\n") + "$newLine "
    }

    /** Bỏ dòng `[Đã upload <path>]` mà luồng đính kèm đã chèn vào [input] (cùng dấu xuống dòng trước nó). */
    fun removeUploaded(input: String, path: String): String {
        val i = input.indexOf("[Đã upload $path]")
        if (i < 0) return input
        val end = (i + "[Đã upload $path]".length).let { if (input.getOrNull(it) == ' ') it + 1 else it }
        val from = if (i > 0 && input[i - 1] == '\n') i - 1 else i
        return input.removeRange(from, if (from == i && input.getOrNull(end) == '\n') end + 1 else end)
    }

    /** Hết thời gian highlight: tắt nếu vẫn đang trỏ vào [id]. */
    fun highlightAfterTimeout(current: Long?, id: Long?): Long? = if (current == id) null else current
}
