/*
 * Reads the text JSON asset once per process and passes it to AgsvChuAnim.nap, guarded by a
 * volatile flag with double-checked locking.
 */
package com.selvalio.ags.ui.xvid

import android.content.res.AssetManager

/**
 * Nạp chữ từ asset agsvtext/agsv-text.json vào AgsvChuAnim, chỉ một lần.
 */
object AgsvChuNap {
    @Volatile
    private var done = false

    fun dam(assets: AssetManager) {
        if (done) return
        synchronized(this) {
            if (done) return
                val json = assets
                    .open("agsvtext/agsv-text.json")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                AgsvChuAnim.nap(json)
            // The flag is set only after nap returns, so if opening, reading or nap throws, a
            // later call tries again.
            done = true
        }
    }
}
