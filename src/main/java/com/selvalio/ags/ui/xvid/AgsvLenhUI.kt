package com.selvalio.ags.ui.xvid

/**
 * Một lệnh tới editor.
 * verb: động từ của lệnh
 * element: đối tượng mà lệnh tác động
 * args: danh sách tham số của lệnh
 */
data class AgsvLenhUI(
    val verb: String,
    val element: String,
    val args: List<String>
)
