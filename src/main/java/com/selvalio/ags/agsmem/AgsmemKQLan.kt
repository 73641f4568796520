/*
 * Immutable record holding a timestamp, counts, agent, title, nullable error and its
 * AgsmemKQBanGhi entries.
 */
package com.selvalio.ags.agsmem

data class AgsmemKQLan(
    val id: String,
    val at: Long,
    val soLuot: Int,
    val soBanGhi: Int,
    val agent: String,
    val tieuDe: String,
    val loi: String?,
    val cachNhan: String,
    val banGhi: List<AgsmemKQBanGhi>,
)
