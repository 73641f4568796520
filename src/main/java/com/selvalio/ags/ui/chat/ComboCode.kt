package com.selvalio.ags.ui.chat

import java.util.Locale

/**
 * Terminal byte sequences for keyboard combinations built from the four modifiers plus one key.
 *
 * Modifiers follow xterm (modified cursor keys): base 1, +1 Shift, +2 Alt, +4 Ctrl, +8 Meta.
 */
object ComboCode {
    /** xterm modifier number from the four modifiers: 1 + shift + 2·alt + 4·ctrl + 8·meta. */
    fun modNumber(ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean): Int =
        1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0) +
            (if (meta) 8 else 0)

    /**
     * The byte sequence for [key] held with the modifiers — "" when there is no sequence (e.g.
     * Ctrl + digit, which has no terminal meaning). With no modifier held, modifier-specific
     * keys send the bare escape sequence, not the modifier-1 form.
     */
    fun build(key: String, ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean): String {
        val m = modNumber(ctrl, alt, shift, meta)
        val plainMods = m == 1
        // With no modifier this gives the bare form (Up is ESC [ A); Ctrl+Up has m = 5 and gives
        // ESC [ 1 ; 5 A.
        csiLetter[key]?.let { f -> return if (plainMods) "\u001b[$f" else "\u001b[1;$m$f" }
        // Shift+PgUp has m = 2 and gives ESC [ 5 ; 2 ~.
        csiTilde[key]?.let { n -> return if (plainMods) "\u001b[$n~" else "\u001b[$n;$m~" }
        // Only Alt changes these keys, by adding an ESC prefix. Ctrl, Shift and Meta are dropped.
        plain[key]?.let { b -> return if (alt) "\u001b$b" else b }
        // Any longer key name not found in the tables above has no sequence.
        if (key.length != 1) return ""
        // Lowercasing first makes Ctrl+A and Ctrl+a send the same byte.
        val c = key.lowercase()[0]
        val base = when {
            ctrl -> when {
                // Char minus Int gives a Char, so this is one control character, not digits: 'c'
                // (0x63) − 96 = 0x03.
                c in 'a'..'z' -> (c - 96).toString() // Ctrl+A..Z map to 0x01..0x1A
                c == '[' -> "\u001b"
                c == ']' -> "\u001d"
                c == '\\' -> "\u001c"
                c == ' ' -> "\u0000"
                else -> return "" // Ctrl + digit / other punctuation: no terminal meaning
            }
            // Uppercasing only changes letters. Shift+digit still sends the digit.
            shift -> key.uppercase()
            else -> key.lowercase()
        }
        // Meta has no effect on single-character keys. It only enters the CSI modifier number.
        return if (alt) "\u001b$base" else base
    }

    /**
     * A human name for the key (“Esc”, “Backspace”, “Space”, “A”…), pooled with the modifier
     * names into a chord spec such as “Ctrl + Shift + ←”.
     */
    fun label(key: String, ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean): String {
        val parts = mutableListOf<String>()
        if (ctrl) parts += "Ctrl"
        if (alt) parts += "Alt"
        if (shift) parts += "Shift"
        if (meta) parts += "\u2318"
        parts += displayName(key)
        return parts.joinToString(" + ")
    }

    fun displayName(key: String): String = when (key) {
        "escape" -> "Esc"
        "pageup" -> "PgUp"
        "up" -> "\u2191"
        "down" -> "\u2193"
        "left" -> "\u2190"
        "right" -> "\u2192"
        "space" -> "Space"
        "pagedown" -> "PgDn"
        "backspace" -> "Backspace"
        else -> when {
            key.length == 1 -> key.uppercase()
            // "f13" becomes "F13". Other names are capitalised, so "insert" becomes "Insert".
            key.startsWith("f") && key.drop(1).toIntOrNull() != null -> key.uppercase()
            else -> key.replaceFirstChar { it.uppercase() }
        }
    }

    // xterm letters: arrows, Home/End (CSI H/F) and F1..F4 (SS3 P/Q/R/S folded into CSI).
    private val csiLetter = mapOf(
        "up" to "A",
        "down" to "B",
        "right" to "C",
        "left" to "D",
        "end" to "F",
        "home" to "H",
        "f1" to "P",
        "f2" to "Q",
        "f3" to "R",
        "f4" to "S",
    )

    // xterm tilde codes for the remaining navigation and function keys.
    private val csiTilde = mapOf(
        "insert" to 2,
        "delete" to 3,
        "pageup" to 5,
        "pagedown" to 6,
        "f5" to 15,
        "f6" to 17,
        "f7" to 18,
        "f8" to 19,
        "f9" to 20,
        "f10" to 21,
        "f11" to 23,
        "f12" to 24,
    )

    private val plain = mapOf(
        "enter" to "\r",
        "tab" to "\t",
        "escape" to "\u001b",
        "backspace" to "\u007f",
        "space" to " ",
    )
}
