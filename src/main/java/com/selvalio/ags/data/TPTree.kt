package com.selvalio.ags.data

/** Cây gồm phiên bản [v] và danh sách nút. */
data class TPTree(val v: Int = 1, val nodes: List<TPNode> = emptyList())
