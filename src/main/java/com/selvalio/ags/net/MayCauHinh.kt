package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Cấu hình máy đang dùng: context, phiên, đích và thông tin host. */
data class MayCauHinh(val ctx: Context, val session: AGSSession, val target: ConvTarget, val info: HostUpdateLogic.Info)
