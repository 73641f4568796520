package com.selvalio.ags.ui.xvid

/**
 * Trình giữ lịch sử dựa trên ảnh chụp — chung cho Hoàn tác và Làm lại.
 *
 * Mô hình hai ngăn xếp: một ngăn cho hoàn tác (những ảnh chụp sẽ quay về), một ngăn giữ những ảnh chụp có thể làm lại.
 */
class AgsvLichSu<T>(
    val toiDa: Int = 30,
) {
    val truoc = ArrayList<T>()
    val sau = ArrayList<T>()

    val coHoanTac: Boolean get() = truoc.isNotEmpty()
    val coLamLai: Boolean get() = sau.isNotEmpty()

    /** Đẩy [hienTai] lên ngăn hoàn-tác (giữ tối đa [toiDa] mục) và xoá ngăn làm-lại. */
    fun ghi(hienTai: T) {
        truoc.add(hienTai)
        // Drops the oldest snapshots first, so the undo stack never exceeds toiDa; with toiDa 30,
        // the 31st push evicts index 0.
        while (truoc.size > toiDa) truoc.removeAt(0)
        // A new edit invalidates the redo branch, so redo is only possible right after undo.
        sau.clear()
    }

    /** Trả ảnh chụp để khôi phục; đưa [hienTai] vào ngăn làm-lại. Null khi không có gì. */
    fun hoanTac(hienTai: T): T? {
        val b = truoc.removeLastOrNull() ?: return null
        sau.add(hienTai)
        return b
    }

    /** Trả ảnh chụp để khôi phục; đưa [hienTai] vào ngăn hoàn-tác. Null khi không có gì. */
    fun lamLai(hienTai: T): T? {
        val b = sau.removeLastOrNull() ?: return null
        truoc.add(hienTai)
        return b
    }
}
