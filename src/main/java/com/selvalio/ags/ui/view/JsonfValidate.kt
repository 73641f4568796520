package com.selvalio.ags.ui.view

/**
 * Logic kiểm tra bắt buộc và lọc payload khi từ chối — thuần Kotlin.
 */
object JsonfValidate {

    /** Một field đã phẳng hóa. */
    data class Item(
        val name: String,
        val type: String,
        val required: Boolean,
        /** Flag (đồng ý/tu_choi…): không phải dữ liệu nghiệp vụ, KHÔNG kiểm ở
         *  đường bắt buộc, và BỎ QUA khi lọc payload từ chối. */
        val isFlag: Boolean = false,
        /** Chỉ-xem: không bao giờ check bắt buộc, bỏ qua khi lọc từ chối. */
        val isViewOnly: Boolean = false,
    )

    /** `.ma` — mã ghép nối 5 ký tự. */
    private const val FIELD_MA = "ma"

    /** Flag từ chối. */
    private const val FLAG_TU_CHOI = "tu_choi"

    /** Danh sách FormField → danh sách Item phẳng. */
    fun itemsOf(fields: List<FormField>): List<Item> = fields.map {
        Item(it.name, it.type, it.required, it.isFlag, it.isMedia)
    }

    /**
     * Kết quả kiểm tra. Missing kèm name để trỏ đúng ô.
     */
    sealed class Verdict {
        data object Ok : Verdict()
        /** Thiếu field bắt buộc `name`. */
        data class Missing(val name: String) : Verdict()
        /** Ghép nối: mã chưa đủ 5 ký tự. */
        data object NeedCode : Verdict()
    }

    /**
     * Có `.ma` trong danh sách (ở chế độ hệ thống) → chế độ ghép nối.
     */
    fun isPairing(system: Boolean, names: Collection<String>): Boolean =
        system && names.contains(FIELD_MA)

    /**
     * Từ chối ký: CHỈ ở chế độ hệ thống, khi flag `tu_choi` = true.
     */
    fun declined(system: Boolean, flags: Map<String, Boolean>): Boolean =
        system && flags[FLAG_TU_CHOI] == true

    /**
     * KIỂM TRA BẮT BUỘC:
     *   field required, không hidden/flag/chỉ-xem, đang hiện (có trong `visible`)
     *   mà giá trị rỗng ('' | [] | null) → Missing.
     * Ghép nối: bỏ qua `.ma` ở đường bắt buộc (đã kiểm riêng 5 ký tự).
     * Từ chối mà không ghép nối → Ok, không kiểm.
     */
    fun check(
        system: Boolean,
        items: List<Item>,
        visible: Set<String>,
        flags: Map<String, Boolean>,
        text: Map<String, String>,
        values: Map<String, Any?>,
    ): Verdict {
        val names = items.map { it.name }
        val pairing = isPairing(system, names)
        val declined = declined(system, flags)

        // Ghép nối: chưa từ chối mà mã không đủ 5 ký tự → hỏi trước.
        if (pairing && !declined) {
            val code = text[FIELD_MA].orEmpty()
            if (code.length != 5) return Verdict.NeedCode
        }
        if (!system || pairing || !declined) {
            for (f in items) {
                if (!f.required) continue
                if (f.type == "hidden" || f.isFlag || f.isViewOnly) continue
                if (f.name !in visible) continue
                if (pairing && f.name == FIELD_MA) continue
                if (_isEmpty(values[f.name])) return Verdict.Missing(f.name)
            }
        }
        return Verdict.Ok
    }

    /**
     * LỌC PAYLOAD KHI TỪ CHỐI:
     *   không từ chối → trả nguyên `data`;
     *   ghép nối → chỉ xóa `.ma` (gán '');
     *   ngược lại mọi field dữ liệu (không flag/chỉ-xem): mảng → [],
     *   giá trị khác null → '', null giữ nguyên.
     */
    fun payload(
        system: Boolean,
        items: List<Item>,
        data: Map<String, Any?>,
        flags: Map<String, Boolean>,
    ): Map<String, Any?> {
        if (!declined(system, flags)) return data
        val out = data.toMutableMap()
        val names = items.map { it.name }
        // Ghép nối: chỉ xóa `.ma` — các field khác giữ nguyên.
        if (isPairing(system, names)) {
            out[FIELD_MA] = ""
            return out
        }
        for (f in items) {
            // Flag / chỉ-xem không phải dữ liệu → bỏ qua.
            if (f.isFlag || f.isViewOnly) continue
            when (out[f.name]) {
                is List<*> -> out[f.name] = emptyList<Any>()
                // null → giữ nguyên.
                null -> { }
                else -> out[f.name] = ""
            }
        }
        return out
    }

    /** '' | [] | null là rỗng. */
    private fun _isEmpty(v: Any?): Boolean = when (v) {
        null -> true
        is String -> v.isEmpty()
        is List<*> -> v.isEmpty()
        else -> false
    }
}
