package com.selvalio.ags.ui.xom

// Ánh xạ chỉ số sang contentType của phần tử tương ứng trong danh sách
class XomTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<XomPost>,
) : (Int) -> Any? {
    /**
     * Uses the captured items, so it must be the list being displayed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
