package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/**
 * Lấy mọi hội thoại của mọi dự án trên máy đích thành các dòng gợi ý nhắc tên; dòng nào có
 * id nằm trong [running] được đánh dấu đang chạy.
 */
suspend fun loadMentionRows(ctx: Context, session: AGSSession, target: ConvTarget, running: Set<Int>): List<MentionRow> {
    val rc = HostClient(ctx, session, target)
    // Projects are read one at a time; an exception from any call ends the load, returning no
    // rows.
    return rc.projects().flatMap { p ->
        rc.conversations(p.id).map { c ->
            MentionRow(c.id, c.title.orEmpty(), running.contains(c.id),
                c.remoteInject == true, p.name, "")
        }
    }
}
