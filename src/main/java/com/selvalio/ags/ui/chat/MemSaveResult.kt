package com.selvalio.ags.ui.chat

import com.selvalio.ags.util.str
import org.json.JSONObject

/** Hiểu kết quả JSON của lệnh chưng cất bộ nhớ thành một [Out]. */
object MemSaveResult {

  sealed class Out {
    object Success : Out()                       // "Ghi thành công"
    object SuccessDelegated : Out()              // việc ghi đã giao cho nơi khác
    data class Toast(val msg: String, val error: Boolean = false) : Out()
  }

  fun parse(text: String): Out {
    val o = runCatching { JSONObject(text) }.getOrNull()
    // Only an explicit ok=false is an error; a missing "ok" falls through, and non-JSON text ends
    // in the final toast.
    if (o != null && o.has("ok") && !o.optBoolean("ok", true))
      return Out.Toast(o.str("error").ifEmpty { "Không chưng cất được" }, true)

    val ly = o?.str("ly_do") ?: ""
    if (ly == "khong_co_luot") return Out.Toast("Chưa có lượt nào cần chưng cất", false)
    if (ly == "dang_chat")     return Out.Toast("Agent đang bận, sẽ chưng cất khi xong lượt", false)

    val tiem = o?.optBoolean("tiem", false) == true      // ghi-ngầm: âm thầm
    val cach = o?.str("cach")?.trim().orEmpty()
    val giaoKhac = o?.optBoolean("dang_chay", false) == true || cach.isNotEmpty() || ly == "agsmem_conv"
    return when {
      // Delegation is reported only when tiem is false; with tiem set, the result is plain
      // Success.
      giaoKhac && !tiem -> Out.SuccessDelegated
      tiem || giaoKhac || o?.optBoolean("ok", false) == true -> Out.Success
      else -> Out.Toast("Không có gì để chưng cất", false)
    }
  }
}
