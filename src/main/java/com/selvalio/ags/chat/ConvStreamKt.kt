package com.selvalio.ags.chat

import android.content.Context
import java.util.UUID

/** Mã chủ ghim ổn định của máy — tạo một lần rồi lưu lại. */
internal fun ghimOwner(ctx: Context): String {
    val prefs = ctx.getSharedPreferences("ags.ghim", Context.MODE_PRIVATE)
    val saved = prefs.getString("ags.ghim.owner", null)
    // A saved owner shorter than 8 characters is replaced by a new one.
    if (saved != null && saved.length >= 8) return saved
    // Keeps 12 lowercase hex characters, so the owner is "and-" plus 12 characters, 16 in all.
    val ngau = UUID.randomUUID().toString().replace("-", "").take(12).lowercase()
    val moi = "and-$ngau"
    prefs.edit().putString("ags.ghim.owner", moi).apply()
    return moi
}
