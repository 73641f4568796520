package com.selvalio.ags.chat.gotmux

import android.content.Context
import com.selvalio.ags.BuildConfig

/**
 * Cờ tính năng gotmux. Giá trị đọc từ SharedPrefs `ags.gotmux`, chưa đặt ⇒ default
 * của [Key]. Cờ debugOnly luôn false ở bản không debug.
 */
object GotmuxFlags {

    enum class Key(val pref: String, val default: Boolean, val debugOnly: Boolean = false) {
        Hist("hist", true),
        HealSilent("healSilent", true),
        Pager("pager", true),
        TurnEnd("turnEnd", true),
        CellH("cellH", true),
        Refit("refit", true),
        /**
         * On non-debug builds the debug-only keys resolve to false even when a pref is stored.
         */
        DebugIgnoreReady("debugIgnoreReady", false, debugOnly = true),
        DebugHarness("debugHarness", false, debugOnly = true),
    }

    // Snapshot cờ hiện hành; @Volatile để đọc thấy bản mới sau load().
    @Volatile var current = resolve({ null }, isDebug = false)

    /**
     * Reads the snapshot on every access, so it reflects the last load().
     */
    val debugIgnoreReady get() = current.debugIgnoreReady

    // Cờ tổ hợp suy ra từ cờ gốc.
    data class Effective(
        val hist: Boolean, val healSilent: Boolean, val pager: Boolean,
        val turnEnd: Boolean, val cellH: Boolean, val refit: Boolean,
        val debugIgnoreReady: Boolean, val debugHarness: Boolean,
    ) {
        /**
         * With hist off, heal only redraws, and the pager button and turn-end reload stay off
         * regardless of their own flags.
         */
        val healReloadsHist get() = healSilent && hist
        val healRedrawOnly get() = healSilent && !hist
        val pagerButton get() = pager && hist
        val turnEndReload get() = turnEnd && hist
    }

    /**
     * Resolve thuần. Cờ debugOnly khi `isDebug=false` ⇒ luôn false bất kể [read].
     * Còn lại: [read] (null ⇒ chưa đặt) rồi tới [defaultOf].
     */
    fun resolve(
        read: (String) -> Boolean?,
        isDebug: Boolean,
        defaultOf: (Key) -> Boolean = { it.default },
    ): Effective {
        fun one(k: Key): Boolean {
            if (k.debugOnly && !isDebug) return false
            return read(k.pref) ?: defaultOf(k)
        }
        return Effective(
            one(Key.Hist), one(Key.HealSilent), one(Key.Pager),
            one(Key.TurnEnd), one(Key.CellH), one(Key.Refit),
            one(Key.DebugIgnoreReady), one(Key.DebugHarness),
        )
    }

    fun load(ctx: Context) {
        // If prefs cannot be opened, every key falls back to its default, and debug-only keys are
        // still gated by the build type.
        val p = runCatching { ctx.getSharedPreferences("ags.gotmux", Context.MODE_PRIVATE) }.getOrNull()
        // contains() tells "unset" apart from a stored false, so the false passed to getBoolean
        // never stands in for a missing key.
        current = resolve({ k -> if (p != null && p.contains(k)) p.getBoolean(k, false) else null },
            isDebug = BuildConfig.DEBUG)
    }
}
