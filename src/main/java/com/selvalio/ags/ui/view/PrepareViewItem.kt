package com.selvalio.ags.ui.view

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.data.ViewOrigin
import com.selvalio.ags.net.UIQueueSync

// Chuẩn bị lại ViewItem từ nguồn remote; tham số thứ 7 để mặc định.
internal fun prepareViewItem(context: Context, session: AGSSession, target: ConvTarget, origin: ViewOrigin.Remote, item: ViewItem): ViewItem =
    UIQueueSync.prepare(
        context, session, target, origin.path, item.conv.orEmpty(), item.title ?: "",
        nameHint = item.name, kindHint = item.kind, heThong = item.heThong,
    )
