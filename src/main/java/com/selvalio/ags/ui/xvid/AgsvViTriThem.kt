package com.selvalio.ags.ui.xvid

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Tính điểm chèn klip mới vào mảng phẳng clips[].
 */
object AgsvViTriThem {

    /** Chỉ số clips[] mà klip mới được chèn sau, theo vị trí [loi] và số cảnh [soCanh]; CuoiDai → cảnh cuối. */
    fun sau(loi: Loi, soCanh: Int): Int = when (loi) {
        is Loi.GiuaHaiCanh -> min(max(0, loi.i), max(0, soCanh - 1))
        is Loi.CanhDangChon -> min(max(0, loi.i), max(0, soCanh - 1))
        // With zero scenes, soCanh - 1 is -1, so max keeps the index at 0 rather than negative.
        Loi.CuoiDai -> max(0, soCanh - 1)
    }

    /** Chỉ số đích của klip mới: vị trí [sau] đã kẹp vào dải cảnh, cộng 1. */
    fun dich(sau: Int, soCanh: Int): Int = (min(max(0, sau), max(0, soCanh - 1))) + 1

    /** Chỉ số cuối cùng có `anh` HOẶC `video` trùng [duong]; null nếu không có. */
    fun noiRoi(clips: List<JSONObject>, duong: String): Int? =
        clips.indexOfLast { it.optString("anh") == duong || it.optString("video") == duong }.takeIf { it >= 0 }

    /** Vị trí chèn: giữa hai cảnh, sau cảnh đang chọn, hoặc cuối dải. */
    sealed class Loi {
        /**
         * i is clamped to 0..soCanh-1; for example, i = 7 with 5 scenes gives 4.
         */
        data class GiuaHaiCanh(val i: Int) : Loi()
        data class CanhDangChon(val i: Int) : Loi()
        object CuoiDai : Loi()
    }
}
