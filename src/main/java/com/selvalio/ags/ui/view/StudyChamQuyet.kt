package com.selvalio.ags.ui.view

import org.json.JSONObject

/** Quyết cho thông điệp chấm từ JS: Bo = bỏ, không gửi; Gui = gửi phần body lên host. */
sealed class StudyChamQuyet {
    data class Gui(val body: JSONObject) : StudyChamQuyet()
    /**
     * A singleton: callers match it with `is` and post nothing.
     */
    data object Bo : StudyChamQuyet()
}
