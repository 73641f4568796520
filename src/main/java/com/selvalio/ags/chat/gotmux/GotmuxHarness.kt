/*
 * Registers a broadcast receiver for ACTION, but only in debug builds. While the debugHarness flag
 * is on, it passes the trimmed, lowercased cmd extra to a Target. It returns a closure that
 * unregisters the receiver, or null when nothing was registered.
 */
package com.selvalio.ags.chat.gotmux

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.selvalio.ags.BuildConfig

/**
 * Debug-only broadcast receiver that forwards harness commands to a [Target].
 * Release builds return null immediately.
 */
internal object GotmuxHarness {
    const val ACTION = "com.selvalio.ags.GOTMUX_HARNESS"
    const val EXTRA_CMD = "cmd"

    fun interface Target {
        fun onHarnessCmd(cmd: String)
    }

    fun register(ctx: Context, target: Target): (() -> Unit)? {
        if (!BuildConfig.DEBUG) return null
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                // The flag is read on each broadcast, so turning it off silences the harness
                // without unregistering.
                if (!GotmuxFlags.current.debugHarness) return
                val cmd = intent?.getStringExtra(EXTRA_CMD)?.trim()?.lowercase() ?: return
                target.onHarnessCmd(cmd)
            }
        }
        val f = IntentFilter(ACTION)
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") ctx.registerReceiver(r, f)
        // The unregister closure swallows any exception, so calling it more than once does not
        // throw.
        return { runCatching { ctx.unregisterReceiver(r) } }
    }
}
