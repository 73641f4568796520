package com.selvalio.ags.chat.gotmux

/**
 * Guards IME input against duplicate sends of committed text and Enter.
 */
class GotmuxIMEGate {
    var composing: Boolean = false
        private set
    private var suppressUTF8: String? = null
    /**
     * Starts 100 s back so that a first Enter with nowNs near zero is not deduped.
     */
    private var lastEnterAtNs: Long = -100_000_000_000L

    /** Mode reset: drop any in-flight composition state. */
    fun reset() {
        composing = false
        suppressUTF8 = null
    }

    /** [hasMarked] says whether composing text is non-empty. */
    fun noteMarked(hasMarked: Boolean) {
        if (hasMarked) {
            composing = true
            // New marked text begins a fresh composition, so the earlier handoff text may be sent
            // again.
            suppressUTF8 = null
        }
    }

    /** Ends composition. */
    fun endEmpty() {
        composing = false
    }

    /**
     * Returns the text to send, or null to drop it:
     *  — empty text                                                     → null
     *  — the same string remembered from a composing handoff            → null
     *  — while composing, ends composition and remembers the text so a
     *    repeat of it is dropped.
     */
    fun takeUTF8(candidate: String): String? {
        if (candidate.isEmpty()) return null
        // Only one repeat is dropped. Clearing the memory lets a third identical send go through.
        if (suppressUTF8 == candidate) {
            composing = false
            suppressUTF8 = null
            return null
        }
        if (composing) {
            composing = false
            suppressUTF8 = candidate
            return candidate
        }
        return candidate
    }

    /** Backspace: one DEL. */
    fun takeBackspace(): ByteArray = byteArrayOf(0x7F)

    /** Enter: returns null when this CR comes within [ENTER_DEDUPE_NS] of the previous one. */
    fun takeEnter(nowNs: Long = System.nanoTime()): ByteArray? {
        // Example: Enters at 0 ms and 30 ms. The second is dropped. An Enter at 60 ms passes
        // because the gap is measured from the last accepted Enter.
        if (nowNs - lastEnterAtNs < ENTER_DEDUPE_NS) return null
        lastEnterAtNs = nowNs
        return byteArrayOf(0x0D)
    }

    /**
     * Return: clears composition state and returns (text to flush, CR bytes to send
     * after the flush), with the same dedupe as [takeEnter].
     */
    fun takeReturn(markedText: String?, nowNs: Long = System.nanoTime()): Pair<String?, ByteArray?> {
        composing = false
        suppressUTF8 = null
        // The flushed text can come back with a null CR when Return follows Enter too closely.
        return (if (markedText.isNullOrEmpty()) null else markedText) to takeEnter(nowNs)
    }

    companion object {
        /** Minimum gap between two Enters, in nanoseconds. */
        const val ENTER_DEDUPE_NS = 50_000_000L
    }
}
