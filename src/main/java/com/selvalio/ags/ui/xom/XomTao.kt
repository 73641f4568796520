package com.selvalio.ags.ui.xom

/** Lời dẫn gửi thông tin qua AGS FEEDBACK. */
object XomTao {
    /**
     * TIN and LENH_MAU hold identical text; edit both together.
     */
    const val TIN: String =
        "Dùng AGS FEEDBACK để gửi thông tin (Kiến nghị, Góp ý, hay Cảm ơn đều dùng chung lệnh này) như sau: "
    const val LENH_MAU: String =
        "Dùng AGS FEEDBACK để gửi thông tin (Kiến nghị, Góp ý, hay Cảm ơn đều dùng chung lệnh này) như sau: "
}
