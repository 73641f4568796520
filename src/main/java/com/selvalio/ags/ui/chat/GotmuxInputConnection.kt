/*
 * Bridges an Android soft keyboard to the gotmux grid. Text the IME commits, finishes composing or
 * sends as key events is turned into UTF-8 bytes and passed to grid.emitTyped. A local buffer
 * mirrors the in-progress composition. The GotmuxIMEGate is told when marked text appears or
 * empties, and it decides what committed text, Return and backspace actually emit.
 * Surrounding-text queries return nothing, so the IME always sees an empty field.
 */
package com.selvalio.ags.ui.chat

import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest

import com.selvalio.ags.chat.gotmux.GotmuxIMEGate

/** InputConnection cho gotmux grid: IME nhả UTF-8 thẳng vào grid. */
internal class GotmuxInputConnection(private val grid: GotmuxGridView, fullEditor: Boolean) :
    BaseInputConnection(grid, fullEditor) {
    /**
     * Decides per call whether text is forwarded (takeUTF8 may return null) and which bytes Return
     * and backspace produce.
     */
    private val ime = GotmuxIMEGate()
    /**
     * Holds the uncommitted composition; its text reaches the grid only when finished, committed
     * or sent with Return.
     */
    private val composing = StringBuilder()

    /** Reset trạng thái IME và xoá composition đang gõ. */
    fun resetIme() {
        ime.reset()
        composing.clear()
        // Goes through the override below with empty text, so the gate also gets endEmpty right
        // after reset.
        setComposingText("", 1)
    }

    // Không có extracted text / surrounding: luôn rỗng.
    override fun getExtractedText(request: ExtractedTextRequest?, flags: Int): ExtractedText? {
        var et = ExtractedText()
        et.text = ""; et.startOffset = 0; et.selectionStart = 0; et.selectionEnd = 0
        return et
    }

    override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence? = ""
    override fun getTextAfterCursor(n: Int, flags: Int): CharSequence? = ""
    override fun getSelectedText(flags: Int): CharSequence? = null

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val t = text?.toString() ?: ""
        composing.clear(); composing.append(t); ime.noteMarked(t.length > 0)
        // An empty composition, such as the IME cancelling it, tells the gate that marking ended
        // without emitting anything.
        if (t.length == 0) ime.endEmpty()
        return true
    }

    override fun finishComposingText(): Boolean {
        val t = composing.toString(); composing.clear()
        ime.takeUTF8(t)?.let { grid.emitTyped(it.toByteArray(Charsets.UTF_8)) }
        return true
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val raw = text?.toString() ?: ""
        if (raw.isEmpty()) return true
        // Enter qua commitText: gửi NỘI DUNG đang gõ RỒI Return.
        if (raw == "\n" || raw == "\r") {
            // Pending composition is sent before the Return bytes, so composing "ab" then Enter
            // emits "ab" followed by Return; an empty buffer passes null.
            val (bytes, ret) = ime.takeReturn(composing.toString().ifEmpty { null })
            composing.clear()
            if (bytes != null) grid.emitTyped(bytes.toByteArray(Charsets.UTF_8)); if (ret != null) grid.emitTyped(ret)
            return true
        }
        composing.clear() // IME commit ⇒ composition đã kết thúc
        ime.takeUTF8(raw)?.let { grid.emitTyped(it.toByteArray(Charsets.UTF_8)) }
        return true
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (composing.isNotEmpty()) {
            // Deletes only from the composition, capped at its length: with "abc" composing and
            // beforeLength 5, all three characters go and nothing reaches the grid.
            val n = beforeLength.coerceAtMost(composing.length)
            if (n > 0) composing.delete(composing.length - n, composing.length)
            ime.noteMarked(composing.isNotEmpty())
            if (composing.isEmpty()) ime.endEmpty()
        } else if (beforeLength > 0) {
            // With no composition, exactly one backspace is emitted whatever beforeLength is.
            grid.emitTyped(ime.takeBackspace())
        }
        return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        // Key-up events are consumed so each key acts only once.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER -> {
                val (bytes, ret) = ime.takeReturn(composing.toString().ifEmpty { null })
                composing.clear()
                if (bytes != null) grid.emitTyped(bytes.toByteArray(Charsets.UTF_8))
                if (ret != null) grid.emitTyped(ret)
                return true
            }
            KeyEvent.KEYCODE_DEL -> {
                if (composing.isNotEmpty()) {
                    composing.deleteCharAt(composing.lastIndex)
                    ime.noteMarked(composing.isNotEmpty())
                    if (composing.isEmpty()) ime.endEmpty()
                } else {
                    grid.emitTyped(ime.takeBackspace())
                }
                return true
            }
            else -> {
                val ch = event.unicodeChar
                // Printable characters go through the same gate as committed text; control or
                // unmapped keys fall back to the base handling.
                if (ch != 0 && !Character.isISOControl(ch)) {
                    val s = ime.takeUTF8(String(Character.toChars(ch)))
                    if (s != null) grid.emitTyped(s.toByteArray(Charsets.UTF_8))
                    return true
                }
                return super.sendKeyEvent(event)
            }
        }
    }
}
