package com.selvalio.ags.ui.view

import java.util.concurrent.ConcurrentHashMap

/**
 * cache chiều cao của một đoạn HTML, key theo hash của chuỗi HTML. HTML đổi
 * nội dung ⇒ hash mới ⇒ đo lại. Quá 200 mục thì xoá hết.
 */
object FormHtmlHeightCache {
    private val map = ConcurrentHashMap<Int, Float>()
    fun get(html: String): Float? = map[html.hashCode()]
    /**
     * the check runs before insert, so up to 201 entries stay cached before everything is dropped.
     */
    fun put(html: String, h: Float) { if (map.size > 200) map.clear(); map[html.hashCode()] = h }
}
