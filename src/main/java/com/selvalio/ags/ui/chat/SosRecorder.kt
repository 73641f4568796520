package com.selvalio.ags.ui.chat

/**
 * Ghi nháp vào sổ — driver là SỰ KIỆN (gõ/xoá/gửi).
 *
 * Autosave bỏ qua lúc IME đang ghép ([SosCompose]); chỉ tạo mốc mới khi text
 * đổi ≥ [SosDB.nguong] ký tự so với mốc trước.
 */
class SosRecorder(private val db: SosDB, private val clock: () -> Double = { System.currentTimeMillis().toDouble() }) {
    private var mocNhap = ""

    /** AUTOSAVE — ghi khi text đổi đủ ngưỡng so với mốc trước. */
    fun onInput(text: String, dev: String, conv: String) {
        if (SosCompose.isComposing()) return      // đang ghép — dòng này chưa phải thật
        // Resetting the mark means retyped text is measured against "" and is saved once it
        // reaches the threshold.
        if (text.trim().isEmpty()) { mocNhap = ""; return }            // XOÁ RỖNG = không lệnh
        // With mark "hello" and text "hello wo", the distance is 3, below the threshold of 5, so
        // nothing is written.
        if (SosDB.doiKyTu(mocNhap, text) < SosDB.nguong(text.length)) return
        db.nhap(dev, conv, text, clock())
        mocNhap = text
    }

    /** tick định kỳ — cùng luật như [onInput]. */
    fun tick(text: String, dev: String, conv: String) = onInput(text, dev, conv)

    /** REMEMBER — ghi CHỈ khi TEXT KHÁC MỐC TRƯỚC; bỏ qua lúc ĐANG GHÉP trừ khi
     *  [flush]. Luôn gọi [SosDB.dongBoDo] sau đó. */
    fun capture(text: String, dev: String, conv: String, flush: Boolean = false) {
        val now = clock()
        // Text equal to the mark is skipped so no duplicate draft is written.
        if ((flush || !SosCompose.isComposing()) && text != mocNhap) {
            db.nhap(dev, conv, text, now)
            mocNhap = text
        }
        // This runs even when nothing was written.
        db.dongBoDo(dev, conv, now)
    }

    /** GỬI: CHỐT tin, đặt mốc = raw và trả lại raw nguyên vẹn. */
    fun beforeSend(raw: String, dev: String, conv: String): String {
        db.chot(dev, conv, raw, clock())
        // The sent text becomes the mark, so a later capture of the same text writes no draft.
        mocNhap = raw
        return raw
    }

    /** text được ĐỔ vào ô thay cho `replacing` — ghi lại bản bị thay nếu nó
     *  khác bản mới và chưa là mốc, rồi đặt mốc = filled. */
    fun markFilled(filled: String, replacing: String, dev: String, conv: String) {
        // If the replaced text equals the mark, it is already stored.
        if (replacing != filled && replacing != mocNhap)
            db.nhap(dev, conv, replacing, clock())     // ghi bản cũ TRƯỚC khi bị thay
        mocNhap = filled
    }
}
