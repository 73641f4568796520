package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.ConvTarget

/** Lựa chọn máy: nhãn hiển thị + đích cuộc trò chuyện + hệ điều hành (có thể null). */
data class MachineOpt(val label: String, val target: ConvTarget, val os: String?)
