/*
 * Turns soft-keyboard callbacks into UTF-8 byte chunks passed to emit, without keeping typed text
 * as editable content. Composing text lives only in the local composing buffer. The GotmuxIMEGate
 * is told of every marked or unmarked change and decides what comes out on finish, commit, delete
 * or Enter. The read-back methods report empty text, so the IME never sees earlier input.
 */
package com.selvalio.ags.ui.chat

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import com.selvalio.ags.chat.gotmux.GotmuxIMEGate

/**
 * IME cho Gominal: giữ chữ đang soạn, gửi byte UTF-8 qua emit.
 */
internal class GominalInputConnection(
    target: View,
    private val emit: (ByteArray) -> Unit,
) : BaseInputConnection(target, true) {

    private val ime = GotmuxIMEGate()
    private val composing = StringBuilder()

    /** Đặt lại trạng thái IME và xoá chữ đang soạn. */
    fun resetIme() {
        // The gate resets first. setComposingText then runs through the override below, so the
        // gate also gets noteMarked(false) and endEmpty.
        ime.reset()
        composing.clear()
        setComposingText("", 1)
    }

    // Không cho IME đọc nội dung đã gõ.
    override fun getExtractedText(
        request: ExtractedTextRequest?,
        flags: Int,
    ) = ExtractedText().apply { text = "" }

    override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence = ""

    override fun getTextAfterCursor(n: Int, flags: Int): CharSequence = ""

    override fun getSelectedText(flags: Int): CharSequence? = null

    /**
     * Replaces the buffer rather than appending, since each call carries the full composing
     * string. super is not called and newCursorPosition is ignored.
     */
    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val t = text?.toString().orEmpty()
        composing.clear()
        composing.append(t)
        ime.noteMarked(t.isNotEmpty())
        if (t.isEmpty()) {
            ime.endEmpty()
        }
        return true
    }

    override fun finishComposingText(): Boolean {
        val t = composing.toString()
        composing.clear()
        // Bytes go out only when the gate returns a string for the finished text.
        ime.takeUTF8(t)?.let { emit(it.toByteArray(Charsets.UTF_8)) }
        return true
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
        val raw = text?.toString().orEmpty()
        if (raw.isEmpty()) return true

        // Either line ending counts as Enter, the same path as KEYCODE_ENTER. Pending composing
        // text goes to takeReturn, and its commit bytes are emitted before the Enter bytes.
        if (raw == "\n" || raw == "\r") {
            val target = composing.toString().takeIf { it.isNotEmpty() }
            val (commitBytes, enterBytes) = ime.takeReturn(target)
            composing.clear()
            commitBytes?.let { emit(it.toByteArray(Charsets.UTF_8)) }
            enterBytes?.let { emit(it) }
            return true
        }

        // The committed text takes the place of the composing text, so the buffer is dropped, not
        // emitted separately.
        composing.clear()
        ime.takeUTF8(raw)?.let { emit(it.toByteArray(Charsets.UTF_8)) }
        return true
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        // While composing, up to beforeLength chars are trimmed and nothing is emitted. For
        // example, "abc" with beforeLength 5 empties the buffer and ends the gate's marked state.
        // afterLength is never used.
        if (composing.isNotEmpty()) {
            val n = beforeLength.coerceAtMost(composing.length)
            if (n > 0) {
                composing.delete(composing.length - n, composing.length)
            }
            ime.noteMarked(composing.isNotEmpty())
            if (composing.isEmpty()) {
                ime.endEmpty()
            }
            return true
        }
        if (beforeLength > 0) {
            // One backspace sequence per call, whatever beforeLength is.
            emit(ime.takeBackspace())
        }
        return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        // Non-down actions are consumed for every key, so super never sees them.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return true
        }
        return when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER -> {
                val target = composing.toString().takeIf { it.isNotEmpty() }
                val (commitBytes, enterBytes) = ime.takeReturn(target)
                composing.clear()
                commitBytes?.let { emit(it.toByteArray(Charsets.UTF_8)) }
                enterBytes?.let { emit(it) }
                true
            }
            KeyEvent.KEYCODE_DEL -> {
                // Deleting while composing only shortens the buffer by one char. The byte
                // backspace is sent only when nothing is being composed.
                if (composing.isNotEmpty()) {
                    composing.deleteCharAt(composing.lastIndex)
                    ime.noteMarked(composing.isNotEmpty())
                    if (composing.isEmpty()) {
                        ime.endEmpty()
                    }
                } else {
                    emit(ime.takeBackspace())
                }
                true
            }
            else -> super.sendKeyEvent(event)
        }
    }

}
