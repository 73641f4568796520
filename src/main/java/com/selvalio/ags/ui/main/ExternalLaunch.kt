package com.selvalio.ags.ui.main

object ExternalLaunch {
    /**
     * Volatile so a mark on one thread is seen elsewhere.
     */
    @Volatile private var flag = false

    fun mark() {
        flag = true
    }

    /** Cờ này có được bật không, và xóa luôn (dùng-một-lần). */
    fun consume(): Boolean {
        // After one consume, later calls return false until mark runs again.
        val v = flag
        flag = false
        return v
    }
}
