package com.selvalio.ags.ui.diag

import android.content.SharedPreferences

/**
 * Bộ đếm số lần đã hiện gợi ý lắc. Tối đa [TOI_DA] lần, lưu trong SharedPreferences.
 * [tiep] quyết có nên hiện và trả số mới; [parse] dọn giá trị lưu (rỗng/bậy → 0,
 * chặn trên [TOI_DA], không âm).
 */
object ShakeHintCounter {
    const val KEY = "ags.shake.hint.count"
    const val TOI_DA = 10

    /** Dọn giá trị lưu thô thành số nguyên hợp lệ trong khoảng 0..TOI_DA. */
    fun parse(raw: String?): Int = (raw?.toIntOrNull() ?: 0).coerceIn(0, TOI_DA)

    /**
     * Quyết một lần phát gợi ý: nếu [daHien] < [TOI_DA] thì HIỆN (true) và trả thêm +1; đã đủ
     * 10 thì KHÔNG hiện (false) và giữ nguyên.
     */
    fun tiep(daHien: Int): Pair<Boolean, Int> {
        // The value is clamped first, so -5 yields (true, 1) and 42 yields (false, 10).
        val n = daHien.coerceAtLeast(0).coerceAtMost(TOI_DA)
        return if (n < TOI_DA) true to (n + 1) else false to n
    }

    /** Đọc số đã-hiện từ SharedPreferences (mặc định 0). */
    fun doc(prefs: SharedPreferences): Int = parse(prefs.getString(KEY, null))

    /** Ghi số đã-hiện (chặn trong 0..TOI_DA). */
    fun ghi(prefs: SharedPreferences, n: Int) {
        // The count is stored as a String to match the getString in doc; apply() writes
        // asynchronously.
        prefs.edit().putString(KEY, n.coerceIn(0, TOI_DA).toString()).apply()
    }
}
