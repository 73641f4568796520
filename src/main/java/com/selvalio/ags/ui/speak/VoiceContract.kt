package com.selvalio.ags.ui.speak

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Hợp đồng voice-chat: thân lệnh chat/send mang field `voice_chat`.
 *
 * Cờ trong `voice_chat`: `v` (phiên bản), `listen` ("updates"|"final"). Tóm tắt tiếng nói:
 * khi BẬT — thêm `tom_tat:true` và `toi_da_chu:<số>` (30–100, bội 10, mặc 50). TẮT → không
 * gửi hai khoá đó.
 *
 * POLL /api/cloud/voice-chat/updates:
 *   body = { done, last_id, updates:[{id,prompt_id,conv_id,kind,text,created_at}] }.
 */
object VoiceContract {
    const val VERSION = 1                              // voice_chat.v
    const val HET_HAN_DOC_KET_QUA_CUOI = true
    const val VOICE_CHAT_FIELD = "voice_chat"
    const val VERSION_FIELD = "v"
    const val LISTEN_FIELD = "listen"
    const val LISTEN_UPDATES = "updates"
    const val LISTEN_FINAL = "final"
    // Tóm tắt tiếng nói
    const val TOM_TAT_FIELD = "tom_tat"                // bool
    const val TOI_DA_CHU_FIELD = "toi_da_chu"          // số, bội 10 ∈ [30,100]
    const val SUMMARY_DEFAULT = 50
    const val SUMMARY_MIN = 30
    const val SUMMARY_MAX = 100

    const val POLL_PATH = "api/cloud/voice-chat/updates"
    const val PROMPT_ACCEPTED_TYPE = "prompt.accepted"
    const val UPDATE_EVENT_TYPE = "voice-chat:update"
    const val PROMPT_ID_FIELD = "prompt_id"
    const val UPDATE_FIELD = "update"

    const val SUMMARY_KEY = "ags.native.speakSummary"            // bật = có tom_tat true
    const val SUMMARY_LEVEL_KEY = "ags.native.speakSummaryLevel" // toi_da_chu, bội 10/[30,100]

    /**
     * Off by default until setSummaryOn stores a value.
     */
    fun summaryOn(ctx: Context): Boolean =
        ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getBoolean(SUMMARY_KEY, false)

    fun summaryWords(ctx: Context): Int {
        val v = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
            .getInt(SUMMARY_LEVEL_KEY, SUMMARY_DEFAULT)
        // A stored value below 30 falls back to 50 rather than 30. Other values round down to a
        // multiple of 10 and are capped at 100, so 57 gives 50 and 105 gives 100.
        if (v < SUMMARY_MIN) return SUMMARY_DEFAULT          // dưới mức tối thiểu → mặc 50
        return ((v / 10) * 10).coerceIn(SUMMARY_MIN, SUMMARY_MAX)
    }

    fun setSummaryOn(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).edit().putBoolean(SUMMARY_KEY, on).apply()
    }

    fun setSummaryWords(ctx: Context, words: Int) {
        // Unlike the read path, low input is raised to 30 here. 25 gives 20, which becomes 30; 99
        // gives 90; -5 gives 0, which becomes 30.
        ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).edit()
            .putInt(SUMMARY_LEVEL_KEY, ((words / 10) * 10).coerceIn(SUMMARY_MIN, SUMMARY_MAX)).apply()
    }

    /**
     * Giá trị field `voice_chat`: `v` và `listen`. Bật tóm tắt → có thêm tom_tat/toi_da_chu;
     * tắt → không gửi hai khoá đó.
     */
    @Throws(JSONException::class)
    fun voiceChatValue(ctx: Context, listen: String): JSONObject {
        val d = JSONObject().put(VERSION_FIELD, VERSION).put(LISTEN_FIELD, listen)
        // The summary keys are only sent while the summary is on, never as false.
        if (summaryOn(ctx)) { d.put(TOM_TAT_FIELD, true); d.put(TOI_DA_CHU_FIELD, summaryWords(ctx)) }
        return d
    }

    /** Một update của POLL. */
    data class VoiceUpdate(
        val id: Int,
        val promptID: Int,
        val convID: Int,
        val kind: String,
        val text: String,
        val createdAt: String,
    ) { val isDone: Boolean get() = kind == "done" }

    /** Body POLL đã bóc. */
    data class PollResponse(val done: Boolean, val lastID: Int?, val updates: List<VoiceUpdate>)

    /** update object → VoiceUpdate (null nếu thiếu id/prompt_id). */
    fun parseUpdate(dict: JSONObject): VoiceUpdate? {
        val id = dict.intOf("id") ?: return null
        val pid = dict.intOf("prompt_id") ?: return null
        return VoiceUpdate(
            id = id,
            promptID = pid,
            convID = dict.intOf("conv_id") ?: 0,
            kind = dict.optString("kind"),
            text = dict.optString("text"),
            createdAt = dict.optString("created_at"),
        )
    }

    /** Body POLL → PollResponse. updates[] thiếu = rỗng. */
    fun parsePollResponse(dict: JSONObject): PollResponse {
        val arr = dict.optJSONArray("updates") ?: JSONArray()
        val ups = mutableListOf<VoiceUpdate>()
        for (i in 0 until arr.length()) {
            // Non-object entries and updates lacking id or prompt_id are dropped silently; the
            // remaining entries keep their order.
            arr.optJSONObject(i)?.let { parseUpdate(it) }?.let { ups.add(it) }
        }
        return PollResponse(
            done = dict.optBoolean("done", false),
            lastID = if (dict.has("last_id") && !dict.isNull("last_id")) dict.intOf("last_id") else null,
            updates = ups,
        )
    }

    /**
     * Accepts a JSON number or a numeric string. A fractional number is truncated (3.9 gives 3). A
     * missing key, a JSON null or a non-numeric string gives null.
     */
    private fun JSONObject.intOf(key: String): Int? =
        if (has(key) && !isNull(key)) when (val v = opt(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        } else null
}
