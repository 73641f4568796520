package com.selvalio.ags.data

/** Một thao tác trên cây. */
data class TPOp(val t: String, val key: String, val par: String? = null, val after: String? = null)
