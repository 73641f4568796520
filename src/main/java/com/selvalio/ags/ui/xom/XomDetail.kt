package com.selvalio.ags.ui.xom

import java.time.Instant

/** Một bài kèm người thả lửa, bình luận và số chưa đọc (null khi máy chủ không gửi). */
data class XomDetail(
    val post: XomPost,
    val thaLink: List<XomNguoiTha>,
    val thaTotal: Int,
    val comments: List<XomComment>,
    val commentsTotal: Int,
    val isAdmin: Boolean,
    val chuaDoc: Map<XomBox, Int>?,
)

/** Một bình luận của bài. */
data class XomComment(
    val id: Long,
    val authorName: String,
    val body: String,
    val createdAt: Instant?,
    val avatar: String?,
    val tienVnd: Long?,
    val ghiChu: String?,
    val laChu: Boolean,
)

/** Bộ lọc danh sách: cách xếp, chỉ bài của mình, trạng thái. */
data class XomLoc(val sort: String = "moi", val mine: Boolean = false, val tt: String = "")
