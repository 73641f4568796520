package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Trạng thái nhớ + hành động AGSMem của MỘT cuộc chat: thẻ đếm đoạn, chưng cất tay,
 *  prompt SOS nạp lại ngữ cảnh, và bật/tắt AGSMem theo cuộc. */
class ConvMemory(
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val conv: Int,
    private val onToast: (String) -> Unit,
) {
    // {count,threshold,dangChay,bat} kéo từ /counter.
    var count by mutableStateOf<Int?>(null)
    var threshold by mutableStateOf(0)
    var dangChay by mutableStateOf(false)
    /** null = chưa chốt; false = tắt cho cuộc này. */
    var bat by mutableStateOf<Boolean?>(null)
    var saving by mutableStateOf(false)   // đang chưng cất — nhả khi xong hoặc khi counter báo dangChay=false
    /** Trạng thái bật/tắt cho MENU (/conv-bat). */
    var enabled by mutableStateOf<Boolean?>(null)
    var presets by mutableStateOf<List<MemPreset>>(emptyList())

    /**
     * A new HostClient is built on every access, so each request uses the current session and
     * target.
     */
    private val client get() = HostClient(ctx, session, target)

    /** Kéo /counter và cập nhật thẻ đếm. */
    suspend fun refreshCounter() {
        val d = withContext(Dispatchers.IO) {
            runCatching { MemCounter.parse(client.rawGet("api/agsmem/counter?conv_id=$conv")) }.getOrNull()
        } ?: return   // endpoint thiếu/lỗi → giữ số cũ
        count = d.count; threshold = d.threshold; dangChay = d.dangChay; bat = d.bat
        // The server's "not running" report also clears the local latch, so saving cannot stay
        // stuck after the job ends on the server.
        if (!d.dangChay) saving = false
    }

    /** Kéo trạng thái bật + cuống nhớ cho menu. */
    suspend fun loadMenu() {
        withContext(Dispatchers.IO) {
            enabled = runCatching {
                val o = JSONObject(client.rawGet("api/agsmem/conv-bat?conv_id=$conv"))
                // An absent or null "bat" field gives null (not decided). So does any request or
                // parse failure.
                if (o.has("bat") && !o.isNull("bat")) o.optBoolean("bat") else null
            }.getOrNull()
            // Any failure gives an empty list. Presets are ordered by pos, and a missing pos
            // counts as 0.
            presets = runCatching {
                val arr = JSONObject(client.rawGet("api/cloud/agsmem/branch"))
                    .optJSONObject("branch")?.optJSONArray("presets")
                buildList {
                    for (i in 0 until (arr?.length() ?: 0)) {
                        // Entries that are not JSON objects are skipped. The loop runs zero times
                        // when the array is null, so the !! is never reached.
                        val o = arr!!.optJSONObject(i) ?: continue
                        add(
                            MemPreset(
                                id = o.str("id"),
                                title = o.str("title").takeIf { it.isNotEmpty() },
                                text = o.str("text"),
                                readonly = o.optBoolean("readonly", false),
                                pos = o.optInt("pos", 0),
                            ),
                        )
                    }
                }
            }.getOrDefault(emptyList()).sortedBy { it.pos }
        }
    }

    /** Ép tắt/bật AGSMem cho CUỘC NÀY. */
    suspend fun setEnabled(on: Boolean) {
        runCatching {
            withContext(Dispatchers.IO) {
                client.rawPost("api/agsmem/conv-bat", JSONObject().put("conv_id", conv).put("bat", on).toString())
            }
        }.onSuccess {
            // The menu state changes only after the POST succeeds.
            enabled = on
            onToast("AGSMem: ${if (on) "BẬT" else "TẮT"} cho cuộc chat này")
            refreshCounter()
        }.onFailure { onToast("Không đổi được: ${it.message}") }
    }

    /** Chưng cất tay. HTTP 404/405 → toast hướng dẫn cập nhật AGS. */
    suspend fun saveNow(haptic: () -> Unit) {
        // Only one distillation runs at a time. A second tap while saving is still true only shows
        // a toast.
        if (saving) return onToast("Đang chắt lọc, đợi chút…")
        saving = true
        try {
            val outcome = withContext(Dispatchers.IO) { client.chungCat(conv) }
            when (val r = MemSaveResult.parse(outcome)) {
                is MemSaveResult.Out.Toast -> { saving = false; onToast(r.msg) }
                MemSaveResult.Out.Success, MemSaveResult.Out.SuccessDelegated -> {
                    haptic()
                    if (r == MemSaveResult.Out.SuccessDelegated) onToast("Đã giao chưng cất")
                    // Holding the latch a little longer keeps the badge at "…" and badgeDue false,
                    // so the badge cannot flip back to due right away.
                    delay(900)   // chờ chút rồi mới nhả latch
                    saving = false
                }
            }
        } catch (e: HostClient.HostException) {
            saving = false
            onToast(when {
                e.code == 404 || e.code == 405 ->
                    "Máy này cần cập nhật AGS bản mới để chưng cất từ app"
                // A non-zero code with an "HTTP…" message is shown only as the code. Any other
                // message is shown as it is.
                e.code != 0 && (e.message ?: "").startsWith("HTTP") ->
                    "Lỗi ${e.code} khi chưng cất"
                else -> e.message?.takeIf { it.isNotEmpty() } ?: "Không chưng cất được"
            })
        } catch (e: Exception) {
            saving = false
            onToast("Không gọi được máy chủ: ${e.message}")
        }
        refreshCounter()   // luôn kéo lại công tơ, thành công hay lỗi
    }

    // ---- SOS gọi-lại bằng AI ----

    /** Lấy prompt SOS: không phải cloud thì kéo qua máy chủ, cloud thì kéo /api/app/prompts/;
     *  lỗi thì dùng bản cache, rồi đến câu fallback. */
    suspend fun fetchSos(): String {
        val ten = "ags_sos_nap_ngu_canh"
        val fromServer = withContext(Dispatchers.IO) {
            runCatching {
                // A blank body, and for cloud targets a non-200 status, count as nothing fetched.
                if (target !is ConvTarget.Cloud) {
                    client.rawGet("api/cloud/prompts/$ten").takeIf { it.isNotBlank() }
                } else {
                    val req = session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, "api/app/prompts/$ten"))
                        .header("X-Device-Id", target.deviceId).get().build()
                    session.http.client.newCall(req).execute().use { r ->
                        if (r.code == 200) r.body?.string()?.takeIf { it.isNotBlank() } else null
                    }
                }
            }.getOrNull()
        }
        // Có gì lưu nấy, không có thì cache rồi fallback
        val prefs = ctx.getSharedPreferences("ags.native", 0)
        // Only a fetched prompt overwrites the cache, so a failed fetch keeps the last good one.
        if (fromServer != null) prefs.edit().putString("ags_sos_prompt_cache", fromServer).apply()
        return fromServer ?: prefs.getString("ags_sos_prompt_cache", null) ?: SOS_FALLBACK
    }

    val badgeText: String? get() {
        val c = count ?: return null
        return when {
            // The busy mark takes priority over the OFF display.
            saving || dangChay -> "…"
            bat == false -> "$c/OFF"
            else -> "$c/${threshold}"
        }
    }
    val badgeDue: Boolean get() {
        val c = count ?: return false
        // A null bat counts as enabled. For example, count 12 with threshold 10 is due and shows
        // "12/10".
        return bat != false && !dangChay && !saving && c >= threshold
    }

    companion object {
        // Câu fallback khi không tải được và chưa có cache
        const val SOS_FALLBACK =
            "Hãy nạp lại ngữ cảnh của cuộc chat này: đọc lại lịch sử hỏi–đáp gần đây của chính cuộc " +
            "chat này, sau đó liệt kê tối đa 10 tên gợi ý cho các phần việc đã làm, mỗi tên kèm mốc " +
            "thời gian, xếp mới nhất → cũ nhất."
    }
}
