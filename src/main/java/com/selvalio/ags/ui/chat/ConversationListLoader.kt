package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import org.json.JSONObject

/** Ghi ghi chú lỗi hiển thị cho người dùng. */
fun setFailNote(failNote: MutableState<String?>, value: String) { failNote.value = value }

/**
 * Tải danh mục hội thoại từ máy chủ. Phản hồi không thành công hay lỗi khi gọi đều được ghi
 * vào [failNote] và trả danh sách rỗng.
 */
suspend fun loadAllConversations(
    session: AGSSession,
    context: Context,
    failNote: MutableState<String?>,
): List<JSONObject> = runCatching {
    session.http.get(AGSAuthConfig.endpoint(context, "api/app/all-conversations")).use { resp ->
        if (!resp.isSuccessful) { setFailNote(failNote, "Máy chủ trả ${resp.code} khi đọc api/app/all-conversations"); return@runCatching emptyList() }
        // A null body parses as an empty string, which throws, so the getOrElse note is shown; a
        // missing array gives an empty list.
        val arr = JSONObject(resp.body?.string() ?: "").optJSONArray("conversations")
        // Entries that are not objects are skipped, never added as null.
        buildList { for (i in 0 until (arr?.length() ?: 0)) add(arr!!.optJSONObject(i) ?: continue) }
    }
}.getOrElse { e -> setFailNote(failNote, "Không gọi được máy chủ: ${e.message}"); emptyList() }
