package com.selvalio.ags.data

/** Một nút của cây: key = "k:id". */
data class TPNode(
    val k: String,
    val id: Int,
    val par: String? = null,
    val o: Int = 0,
) { val key: String get() = "$k:$id" }
