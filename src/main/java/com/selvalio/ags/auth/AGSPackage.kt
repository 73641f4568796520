package com.selvalio.ags.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Gói dịch vụ của user. Mọi field tùy chọn → lenient. */
@Serializable
data class AGSPackage(
    val `package`: String? = null,          // tên gói (key "package")
    val days: Int? = null,              // tổng số ngày gói
    @SerialName("days_left") val daysLeft: Int? = null,     // còn lại
    @SerialName("days_ok") val daysOk: Boolean? = null,     // đủ dùng không
    @SerialName("start_ts") val startTs: Long? = null,      // 0 = gói chưa kích hoạt
    val note: String? = null,
) {
    /** start_ts=0 ⇒ gói chưa kích hoạt. */
    val notStarted: Boolean get() = startTs == 0L
}
