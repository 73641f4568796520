package com.selvalio.ags.ui.chat

/** Một topic (chat/danh mục). */
data class MemTopic(
  val id: String,
  val parentId: String?,                    // null=tầng 1
  val name: String,
  val description: String?,
  val sort: Int?,
  val snap: String?,                        // breadcrumb đã lưu
  val snapOff: Boolean?,
  val sysKind: Int?,                        // null=topic của người dùng
  val isSystem: Boolean,
)
