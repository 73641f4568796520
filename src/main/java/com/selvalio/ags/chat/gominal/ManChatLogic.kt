/*
 * Lists capability names, adding the two gominal ones only when gominal is true.
 */
package com.selvalio.ags.chat.gominal

object ManChatLogic {
    fun caps(gominal: Boolean): List<String> = listOf(
        "screen_cells", "snapshot", "slash", "gotmux_nhay",
    ) + if (gominal) listOf("gominal_cells", "gominal_khung") else emptyList()
}
