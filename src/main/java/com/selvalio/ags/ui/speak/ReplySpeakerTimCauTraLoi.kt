package com.selvalio.ags.ui.speak

import com.selvalio.ags.net.HostClient

import org.json.JSONArray

/** A row of the host's agent QA list: prompt id, answer (`tra_loi`) and question (`cau_hoi`). */
private class QARow(val promptID: Int, val traLoi: String, val cauHoi: String)

/**
 * Finds the answer row matching a dismissed prompt. Pulls the latest answers from the host's
 * agent QA list, then returns the first row whose question clearly corresponds to [question] and
 * isn't in [boQuaIDs] / already-spoken / empty / an uninformative “DONE”.
 *
 * Best-effort: a failure fetching the list yields null.
 */
suspend fun ReplySpeaker.timCauTraLoi(
    client: HostClient, question: String, boQuaIDs: Set<Int>, conv: Int,
): Pair<Int, String>? {
    /**
     * A thrown fetch error and a null list both give null.
     */
    val ds: JSONArray = runCatching { client.agentQa(conv, 5) }.getOrNull() ?: return null
    val rows: List<QARow> = (0 until ds.length()).mapNotNull { i ->
        val o = ds.optJSONObject(i) ?: return@mapNotNull null
        // A row without prompt_id gets 0, and the loop skips it.
        QARow(o.optInt("prompt_id", 0), o.optString("tra_loi"), o.optString("cau_hoi"))
    }
    val qNorm = ReplySpeakerText.readable(question).trim()
    fun matches(cauHoi: String): Boolean {
        val cq = ReplySpeakerText.readable(cauHoi).trim()
        if (qNorm.isEmpty() || cq.isEmpty()) return true   // can't disprove — assume yes
        // Only the first 40 characters are compared in each direction. A 100-character question
        // matches a row that contains its first 40 characters. A list of at most one entry always
        // matches.
        return cq.contains(qNorm.take(40)) || qNorm.contains(cq.take(40)) || ds.length() <= 1
    }
    for (row in rows) {
        if (row.promptID == 0) continue
        if (row.promptID in boQuaIDs || row.promptID in spokenPromptIDs) continue
        val tl = ReplySpeakerText.readable(row.traLoi)
        if (tl.isEmpty() || tl == "DONE") continue
        if (!matches(row.cauHoi)) continue
        // The first row in list order that passes every check wins.
        return row.promptID to tl
    }
    return null
}
