/*
 * Holds the server's latest cols and rows; each update overwrites both, nulls included, while
 * force stays set until takeForce reads it.
 */
package com.selvalio.ags.chat.gotmux

/**
 * Giữ cols/rows mới nhất; mỗi update ghi đè giá trị cũ. [force] tích lũy OR qua các update
 * cho tới khi [takeForce] xả.
 */
class RefitSrvLatest {
    var cols: Int? = null
        private set
    var rows: Int? = null
        private set
    var force = false
        private set

    fun update(c: Int?, r: Int?, force: Boolean) {
        cols = c
        rows = r
        // A later update with force false never clears an earlier true; only takeForce does.
        if (force) this.force = true
    }

    /** Trả cờ force đang tích lũy rồi xả về false. */
    fun takeForce(): Boolean {
        val v = force
        force = false
        return v
    }
}
