package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

// id → title; ids without a title stay out of the map.
internal fun conversationTitles(
  ctx: Context,
  session: AGSSession,
  target: ConvTarget,
  pid: Int
): Map<Int, String> {
  return HostClient(ctx, session, target).conversations(pid)
    .mapNotNull { conv -> val t = conv.title
      // Null or blank titles are dropped; when ids repeat, the last title wins.
      if (t.isNullOrBlank()) null else conv.id to t }
    .toMap()
}
