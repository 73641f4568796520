/*
 * Immutable item whose id is "pl:" plus plId when loai is "pl" (e.g. "pl:7"), else loai itself.
 */
package com.selvalio.ags.ui.chat

data class AgsFreeTangItem(val loai: String, val plId: String, val ten: String) {
    val id: String get() = if (loai == "pl") "pl:$plId" else loai
}
