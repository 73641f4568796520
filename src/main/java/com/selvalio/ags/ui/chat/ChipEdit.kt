package com.selvalio.ags.ui.chat

import java.io.File

/** Sửa 1 chip đính kèm. oldPath = đường dẫn cũ của chip. temp = file thay thế, null nếu không có. */
class ChipEdit(val old: AttachChip, val oldPath: String, val name: String, val temp: File? = null)
