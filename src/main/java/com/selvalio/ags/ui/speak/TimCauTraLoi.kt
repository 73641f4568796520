package com.selvalio.ags.ui.speak

import com.selvalio.ags.net.HostClient

/**
 * Auto-TTS: find an answer whose prompt_id is neither skipped nor already spoken
 * and whose question matches the current one.
 */
private suspend fun ReplySpeaker.timCauTraLoi(
    question: String,
    boQuaIDs: Set<Int>,
    client: HostClient,
    conv: Int
): Pair<Int, String>? {
    // A failed fetch counts as no answer.
    val ds = try { client.agentQa(conv, 5) } catch (_: Throwable) { null }
    ds ?: return null
    val qNorm = ReplySpeakerText.readable(question).trim()
    for (i in 0 until ds.length()) {
        val row = ds.optJSONObject(i) ?: continue
        val pid = row.optInt("prompt_id", 0)
        // pid 0 means prompt_id was absent or not a number.
        if (pid == 0 || pid in boQuaIDs || pid in spokenPromptIDs) continue
        var text = ReplySpeakerText.readable(row.optString("tra_loi"))
        if (text.isEmpty() || text == "DONE") continue
        // Different topic than current question
        val cq = ReplySpeakerText.readable(row.optString("cau_hoi")).trim()
        // Skips only when both questions are non-empty and neither contains the other's first 40
        // chars. A lone row bypasses this check.
        if (qNorm.isNotEmpty() && cq.isNotEmpty() && !cq.contains(qNorm.take(40))
            && !qNorm.contains(cq.take(40)) && ds.length() > 1
        ) {
            continue
        }
        return pid to text
    }
    return null
}
