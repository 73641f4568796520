package com.selvalio.ags.agsmem

/** Bản ghi: id + topicId + đường + tóm lược. */
data class AgsmemKQBanGhi(
    val id: String,
    val topicId: String,
    val duong: String,
    val tomLuoc: String,
)
