@file:JvmName("ChatStartFailureKt")

package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.ui.agent.LastConversation
import com.selvalio.ags.ui.gear.GearCenter

/**
 * Dọn conv đã xoá khi bật phiên thất bại vì conv không còn:
 * gỡ dấu LastConversation nếu đúng conv, bỏ khỏi recent, báo [GearCenter.notifyConvDeleted].
 * Lỗi khác thì báo toast.
 */
fun applyStartFailure(ctx: Context, err: Throwable, convId: Int, cacheKey: String, onToast: (String) -> Unit) {
  // Code is 0 for non-HostException errors, so only the message text can mark them missing.
  val code = ChatStartFailure.codeOf(err); val msg = err.message
  if (ChatStartFailure.isMissing(msg, code)) {
    val last = LastConversation.load(ctx)
    // Both convId and targetKey must match, so another conversation's saved spot survives.
    if (last != null && last.convId == convId && last.targetKey == cacheKey) {
      LastConversation.clear(ctx)
    }
    // Recent entry and subscribers are cleaned up whatever LastConversation held.
    RecentChatsStore(ctx).remove(convId, cacheKey)
    GearCenter.notifyConvDeleted(convId, cacheKey)
  } else { ChatStartFailure.toastOrNull(msg, code)?.also(onToast) }
}
