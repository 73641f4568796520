package com.selvalio.ags.net

import android.content.Context
import android.provider.Settings
import java.util.UUID

/** ID ổn định cho header X-Device-Id: ANDROID_ID, hoặc UUID ngẫu nhiên nếu không dùng được;
 *  lưu vào SharedPreferences sau lần đầu. */
object DeviceId {
    private const val KEY = "ags.device.id"

    fun current(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("ags.device", Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "" }
            ?: UUID.randomUUID().toString()
        prefs.edit().putString(KEY, id).apply()
        return id
    }
}
