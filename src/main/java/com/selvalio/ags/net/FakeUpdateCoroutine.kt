package com.selvalio.ags.net

import kotlinx.coroutines.delay

/** Mô phỏng tiến trình cập nhật: 31 bước, mỗi bước 500ms, rồi đánh dấu xong và gỡ entry. */
private suspend fun fakeUpdateCoroutine(run: SelfUpdateRun, key: String) {
    for (k in 0..30) {
        delay(500)
        run.phase = if (k < 24) "Đang tải…" else "Đang cài…"
        // k/30.0 goes from 0.0 to 1.0; the phase switches to installing at k=24, overall 0.8.
        run.overall = (k / 30.0)
    }
    run.finished = true
    HostUpdateCenter.runs.remove(key)
}
