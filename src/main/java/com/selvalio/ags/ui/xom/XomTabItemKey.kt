package com.selvalio.ags.ui.xom

// Ánh xạ chỉ số sang key của phần tử tương ứng trong danh sách
class XomTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<XomPost>,
) : (Int) -> Any? {
    /**
     * Index must be within items; out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
