/*
 * Immutable data class holding six String fields, two Int fields and one Double, with value-based
 * equality and copy.
 */
package com.selvalio.ags.ui.xvid

data class AgsvKQTim(
    val id: String, val loai: String, val tieuDe: String, val tacGia: String, val giayPhep: String,
    val linkGoc: String, val rong: Int, val cao: Int, val giay: Double
)
