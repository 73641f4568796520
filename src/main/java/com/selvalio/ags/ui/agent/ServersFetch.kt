package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession

/** Fetch danh sách máy chủ (gọi ở IO khi tải trong [MachinePicker]); trả về null nếu server trả HTTP lỗi. */
internal fun serversFetch(session: AGSSession, ctx: Context): List<TdServer>? =
    session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/servers")).use { r ->
        if (!r.isSuccessful) null else parseTdServers((r.body?.string() ?: ""))
    }
