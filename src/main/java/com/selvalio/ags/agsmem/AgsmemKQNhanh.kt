package com.selvalio.ags.agsmem

/** Một nhánh: 1 đường + các bản ghi của nó. */
data class AgsmemKQNhanh(
    val duong: String,
    val items: List<AgsmemKQBanGhi>,
)
