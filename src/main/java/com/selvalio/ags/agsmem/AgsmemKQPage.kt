/*
 * Wraps a list of AgsmemKQLan with a conNua flag, agent, title and bo (default 0).
 */
package com.selvalio.ags.agsmem

data class AgsmemKQPage(
    val lan: List<AgsmemKQLan>,
    val conNua: Boolean,
    val agent: String,
    val tieuDe: String,
    val bo: Int = 0,
)
