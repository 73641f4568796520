package com.selvalio.ags.ui.tkd

import kotlin.math.abs

/**
 * Logic THUẦN của tính năng Tự kéo về.
 */
object TKDLogic {
    const val GIAY_MIN = 5
    const val GIAY_MAX = 300
    const val PCT_MIN = 0
    const val PCT_MAX = 70
    // index nấc cũ (0..17), tra qua lại bằng batLaiTuNac / nacTuBatLai.
    const val NAC_MAX = 17
    const val BAT_LAI_MIN = 20
    const val BAT_LAI_MAX = 100
    const val GIAY_MAC_DINH = 10
    /**
     * Every preset lies inside GIAY_MIN..GIAY_MAX, so kepGiay leaves it unchanged.
     */
    val GIAY_MOC = listOf(5, 10, 15, 30, 60, 120, 300)
    // % mặc định 10% (tuỳ chỉnh 0-70).
    const val PHAN_TRAM_MAC_DINH = 10

    /** Kẹp giây vào [5..300]. */
    fun kepGiay(x: Int): Int = x.coerceIn(GIAY_MIN, GIAY_MAX)

    /** Kẹp % vào [0..70]. */
    fun kepPhanTram(x: Int): Int = x.coerceIn(PCT_MIN, PCT_MAX)

    /**
     * Mức mở đích cho % [phanTram]: dich = pct/100, không bao giờ vượt goc.
     * Trả null nếu dich >= goc → không cần làm gì.
     */
    fun mucMo(goc: Double, phanTram: Int): Double? {
        val dich = kepPhanTram(phanTram) / 100.0
        val dat = minOf(goc, dich) // không cho dat > goc
        // dat equals goc only when dich ≥ goc. For example, goc 0.05 with 10% gives null, while
        // goc 0.5 gives 0.1.
        if (dat >= goc) return null // không có gì để đổi → không làm gì
        return dat
    }

    /**
     * Kẹp % bật lại vào {0} ∪ [20..100], làm tròn tới bội 5 gần nhất. 0 = KHOÁ.
     * Vd: 97 → 95; 98, 99 → 100. Dưới 20 (≠ 0) → 20.
     */
    fun kepBatLai(x: Int): Int {
        if (x <= 0) return 0 // khoá
        // làm tròn tới bội 5 gần nhất
        val b = ((x + 2) / 5) * 5
        return b.coerceIn(BAT_LAI_MIN, BAT_LAI_MAX)
    }

    /**
     * Mức mở (DẠNG 0..1) khi "bật lại": b/100. b=0 (khoá) → trả nguyên goc.
     */
    fun mucBatLai(goc: Double, batLai: Int): Double {
        val b = kepBatLai(batLai)
        // When not locked, goc is ignored entirely, e.g. 50 → 0.5.
        if (b == 0) return goc // khoá: không nới gì cả
        return b / 100.0
    }

    /**
     * Migration: % bật lại từ index nấc cũ (0..17). 0 GIỮ; index i → 20+5·(i−1)
     * tối đa 100 (0→0, 1→20, 5→40, 17→100).
     */
    fun batLaiTuNac(nac: Int): Int =
        if (nac <= 0) 0 else minOf(BAT_LAI_MIN + 5 * (nac - 1), BAT_LAI_MAX)

    /**
     * Index nấc cũ từ % đã lưu (sau khi kẹp): idx = (pct−20)/5+1. 0 → 0.
     */
    fun nacTuBatLai(b: Int): Int {
        val k = kepBatLai(b)
        if (k == 0) return 0
        // This inverts batLaiTuNac for indexes 0..17, e.g. 40 → (40−20)/5+1 = 5.
        return ((k - BAT_LAI_MIN) / 5) + 1
    }

    /**
     * Góc CẦN TRẢ khi bật lại — trả về `null` = KHÔNG trả.
     *
     * Chỉ trả gocNho khi bật lại không khoá, có đủ gocNho và vuaGan, và hien lệch
     * vuaGan không quá nguong.
     */
    fun gocCanTra(
        hien: Double, vuaGan: Double?, gocNho: Double?, batLai: Int,
        nguong: Double = 0.02,
    ): Double? {
        if (kepBatLai(batLai) == 0 || gocNho == null || vuaGan == null) return null // khoá hoặc thiếu mốc
        // A gap of exactly nguong still counts as unmoved, the same as in gocKhiMo.
        if (abs(hien - vuaGan) > nguong) return null // đã cử động → không trả
        return gocNho
    }

    /**
     * Đích khi mở: hien vẫn sát vuaGan (≤ nguong) → gocNho; ngược lại → hien.
     */
    fun gocKhiMo(hien: Double, vuaGan: Double?, gocNho: Double?, nguong: Double = 0.02): Double = when {
        gocNho != null && vuaGan != null && abs(hien - vuaGan) <= nguong -> gocNho
        else -> hien
    }

    /** Migration cờ bật: đã migrate → giữ daCo (NULL → TẮT), không ghi cờ; lần đầu → TẮT + ghi cờ. */
    data class MigrationBat(val bat: Boolean, val ghiCo: Boolean)

    fun migrationBat(daCo: Boolean?, daMigrate: Boolean): MigrationBat =
        if (daMigrate) MigrationBat(daCo ?: false, false) // giữ, không ghi cờ
        else MigrationBat(false, true) // lần đầu → TẮT + ghi cờ

    /**
     * Có cần đặt lại đích khi vào không: chỉ khi [bat], không [dangMo], có [mucKhiRa]
     * và hien lệch mucKhiRa quá nguong → trả mucKhiRa; ngược lại null.
     */
    fun canDatLaiKhiVao(bat: Boolean, dangMo: Boolean, hien: Double, mucKhiRa: Double?, nguong: Double = 0.02): Double? {
        if (!bat || dangMo || mucKhiRa == null) return null
        if (abs(hien - mucKhiRa) <= nguong) return null // đang ở gần mức khi ra
        return mucKhiRa
    }

    /**
     * Khôi phục góc: cần cả goc và dich; hienTai vẫn sát dich (< nguong) → goc,
     * ngược lại null.
     */
    fun killResume(goc: Double?, dich: Double?, hienTai: Double, nguong: Double = 0.02): Double? = when {
        goc == null || dich == null -> null
        // Unlike gocCanTra, a gap exactly equal to nguong already blocks the restore.
        abs(hienTai - dich) >= nguong -> null // đã lệch khỏi đích → không khôi phục
        else -> goc
    }

    /**
     * Phán NGƯỜI CHÍNH đã ghi đè chưa: true khi đang mở và hienTai xa đích ĐẶT, xa
     * GÓC KHI VÀO, xa LẦN GẦN NHẤT; trong cửa sổ chuyển [cuaSoChuyenMs] kể từ
     * [lucDatMs] thì nằm trong đoạn các mốc cũng không tính.
     * @param nguong dung sai góc.
     */
    fun nguoiChinh(dangMo: Boolean, hienTai: Double, daDat: Double, goc: Double, vuaGan: Double? = null, lucDatMs: Long? = null, bayGioMs: Long = System.currentTimeMillis(), nguong: Double = 0.02, cuaSoChuyenMs: Long = 500): Boolean {
        if (!dangMo) return false
        if (abs(hienTai - daDat) <= nguong) return false // về đúng chỗ ta đặt → không phải người
        if (abs(hienTai - goc) <= nguong) return false // về đúng GÓC LÚC VÀO → không phải người chen
        if (vuaGan != null && abs(hienTai - vuaGan) <= nguong) return false // đứng yên so LẦN GẦN NHẤT → không có tay cử động
        // The window applies only when lucDatMs is known. A negative elapsed time also counts as
        // inside it.
        if (lucDatMs != null && bayGioMs - lucDatMs < cuaSoChuyenMs) {
            val mocs = listOf(daDat, goc) + listOfNotNull(vuaGan) // đoạn đặt vs góc vào (+ gần nhất nếu có)
            // The list always holds at least daDat and goc, so min and max cannot throw.
            val lo = mocs.min(); val hi = mocs.max()
            // A reading between the marks is taken as the motion still in transit.
            if (hienTai in lo..hi) return false // trong cửa sổ CHUYỂN → không phải người
        }
        return true // xa đích + xa vào + xa gần nhất + ngoài cửa sổ chuyển → tay THẬT chen
    }
}
