package com.selvalio.ags.chat.gotmux

/** 1 dòng input cho link-find: text từng cell + cờ wrap + full (dòng chiếm đủ số cột). */
data class GotmuxLinkRow(val t: List<String>, val wrap: Boolean? = null, val full: Boolean = false)
