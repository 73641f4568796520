package com.selvalio.ags.ui.xom

import android.content.Context
import com.selvalio.ags.auth.AGSSession

/**
 * Cổng điều khoản (EULA) cho nội dung người dùng, kèm lý do báo cáo bài.
 *
 * “Đồng ý một lần” lưu theo id người dùng trong SharedPreferences.
 */
object XomUGC {
    /** Lý do báo cáo bài. */
    val lyDo = listOf("Spam / quảng cáo", "Nội dung phản cảm", "Quấy rối / xúc phạm", "Thông tin sai lệch", "Khác")

    /** Link pháp lý. */
    const val EULA_URL = "https://www.apple.com/legal/internet-services/itunes/dev/stdeula/"
    const val SUPPORT_URL = "https://support.example/support/"

    private const val PREFS = "ags.xom"
    /**
     * Changing the v1 tag makes earlier consent unreadable, so everyone is asked again. With no
     * user, all sessions share one key.
     */
    fun eulaKey(session: AGSSession) = "xom.eula.v1.${session.user.value?.id ?: ""}"

    /**
     * A missing key reads as false, so someone never asked counts as not agreed.
     */
    fun daDongY(ctx: Context, session: AGSSession): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(eulaKey(session), false)

    /**
     * apply() writes to disk in the background, but daDongY sees true at once.
     */
    fun setDongY(ctx: Context, session: AGSSession) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(eulaKey(session), true).apply()
}
