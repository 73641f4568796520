/*
 * Holds an item's box, loai, numeric id and author, plus a combined key.
 */
package com.selvalio.ags.ui.xom

data class XomMuc(val box: XomBox, val loai: String, val id: Long, val author: String) {
    /**
     * Recomputed on each read; loai "a" with id 7 gives "a-7".
     */
    val key: String get() = "$loai-$id"
}
