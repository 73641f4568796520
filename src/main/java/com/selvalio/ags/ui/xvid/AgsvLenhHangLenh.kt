package com.selvalio.ags.ui.xvid

/** Một lệnh trong batch (có cmd_id riêng). */
data class AgsvLenhHangLenh(val cmdId: String, val verb: String, val element: String, val args: List<String>)
