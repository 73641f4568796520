package com.selvalio.ags.chat.gotmux

/** Chọn href cho từng ô và dò link theo dòng. */
object GotmuxLinkResolve {

    /** href 1 ô: ưu tiên link detect của dòng; chỉ fallback oscRaw khi cả dòng không có link detect nào. null vs [] phân biệt. */
    fun hrefForCell(cellIdx: Int, oscRaw: String, rowLinks: List<String?>?): String {
        val det = GotmuxLogic.safeHref(rowLinks?.getOrNull(cellIdx))
        if (det.isNotEmpty()) return det
        // Any non-null entry blocks the OSC fallback for every cell in the row; a null list and an
        // all-null list both allow it.
        val rowHasDet = rowLinks?.any { it != null } == true
        if (!rowHasDet) {
            val osc = GotmuxLogic.safeHref(oscRaw)
            if (osc.isNotEmpty()) return osc
        }
        return ""
    }

    /** findCellLinks trên các dòng: cols>0 + dòng chiếm đủ số cột ⇒ full. Rỗng→[]. */
    fun findCellLinks(rows: List<List<GotmuxLogic.Cell>>, wrap: List<Boolean?>?, cols: Int, noJoin: Boolean): List<List<String?>> {
        if (rows.isEmpty()) return emptyList()
        val lr = rows.mapIndexed { i, cs ->
            val chiem = cs.sumOf { (it.r * it.w).coerceAtLeast(1) }   // mỗi ô chiếm ít nhất 1 cột
            // With cols <= 0 no row is marked full.
            GotmuxLinkRow(cs.map { it.t }, wrap?.getOrNull(i), cols > 0 && chiem >= cols)
        }
        return GotmuxLinkFind.findRows(lr, noJoin).map { it.orEmpty() }
    }
}
