package com.selvalio.ags.data

/** Một hàng của cây đã trải phẳng. */
data class TPFlat(
    val key: String,
    val k: String,
    val id: Int,
    val par: String?,
    val depth: Int,
    val hasChildren: Boolean,
)
