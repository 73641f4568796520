/*
 * Keeps the hd attachment flag in private SharedPreferences; readCheap delegates to AttachFlags.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

object AttachPrefs {
    private const val SP = "ags.attach"
    private const val K_HD = "ags.attach.hd"

    /**
     * Returns true until setHd has stored a value.
     */
    fun hd(ctx: Context): Boolean = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean(K_HD, true)
    /** READ-cheap source = cờ 'doc'. */
    fun readCheap(ctx: Context): Boolean = AttachFlags.prefDoc(ctx)
    /**
     * apply() writes to disk asynchronously, but the in-memory value updates at once.
     */
    fun setHd(ctx: Context, v: Boolean) { ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putBoolean(K_HD, v).apply() }
}
