/*
 * Immutable result record with id, conv, success flag, two counts, optional error and timestamp.
 */
package com.selvalio.ags.agsmem

data class AgsmemKQ(
    val id: String,
    val conv: String,
    val ok: Boolean,
    val n: Int,
    val m: Int,
    val soNhanh: Int = 0,
    val nhan: String = "",
    val loi: String? = null,
    val at: Long = 0,
)
