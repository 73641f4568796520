package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.QNAsk

/** Runs one summary or tag prompt over src and returns the answer. */
internal suspend fun runAiAskOutput(
    context: Context,
    session: AGSSession,
    target: ConvTarget,
    summary: Boolean,
    src: String
): String = QNAsk.ask(
    context,
    session,
    target,
    if (summary) {
        "Tóm tắt ghi chú sau bằng tiếng Việt trong 1–3 câu, giữ con số và tên riêng. Chỉ trả về phần tóm tắt, không thêm lời dẫn."
    } else {
        "Đặt 3–5 thẻ tiếng Việt ngắn cho ghi chú sau, mỗi thẻ viết liền bằng dấu gạch dưới, bắt đầu bằng #, cùng một dòng. Chỉ trả về dòng thẻ."
    },
    src
)
