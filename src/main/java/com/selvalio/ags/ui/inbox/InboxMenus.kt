package com.selvalio.ags.ui.inbox

/**
 * Menu thuần — không dùng Context.
 * [addLabels] giữ thứ tự: Ảnh & Video, Duyệt file…, Ghi âm mới, Tạo ảnh AI, Chuyển đổi file…, Dán từ bộ nhớ tạm.
 */
object InboxMenus {

    /** Một mục menu hiển thị. */
    data class MenuEntry(
        val title: String,
        val enabled: Boolean = true,
        val destructive: Boolean = false,
        val isDivider: Boolean = false,
    ) {
        companion object {
            val divider = MenuEntry(title = "—", isDivider = true)
        }
    }

    /** Nhãn menu thêm — thứ tự cố định. */
    val addLabels: List<String> = listOf(
        "Ảnh & Video",
        "Duyệt file…",
        "Ghi âm mới",
        "Tạo ảnh AI",
        "Chuyển đổi file…",
        "Dán từ bộ nhớ tạm",
    )

    /** Nhãn “Tạo ảnh AI”, kèm trạng thái khi đang vẽ. */
    fun addLabelAi(busy: Boolean): String = if (busy) "Tạo ảnh AI (đang vẽ…)" else "Tạo ảnh AI"

    /** Thông báo khi bộ nhớ tạm trống. */
    const val CLIP_EMPTY = "Bộ nhớ tạm đang trống"

    /**
     * First match wins: "Ghi âm" is checked before the "Chuyển đổi"/"Dịch lời" group, and any
     * other label gets the generic text.
     */
    fun stubToast(action: String): String = when {
        action.contains("Ghi âm") -> "Sẽ có ở I2"
        action.contains("Chuyển đổi") || action.contains("Dịch lời") -> "Sẽ có ở I3"
        else -> "Sẽ có sau"
    }

    private val imageExt = setOf("jpg", "jpeg", "png", "webp", "heic", "gif", "bmp")
    private val textChatExt = setOf(
        "txt",
        "md",
        "markdown",
        "csv",
        "json",
        "log",
        "srt",
        "vtt",
        "html",
        "xml",
        "yaml",
        "yml",
    )
    /**
     * substringAfterLast('.', "") gives "" for names without a dot, so those match on kind alone;
     * "Clip.MP4" lowercases to "mp4".
     */
    fun isAudio(item: com.selvalio.ags.data.AgsInbox.Item): Boolean =
        item.kind == "audio" || item.name.substringAfterLast('.', "").lowercase() in setOf("m4a", "mp3", "wav", "aac", "ogg", "flac")
    fun isVideo(item: com.selvalio.ags.data.AgsInbox.Item): Boolean =
        item.kind == "video" || item.name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "mkv", "webm")
    fun isImage(item: com.selvalio.ags.data.AgsInbox.Item): Boolean =
        item.kind == "image" || item.name.substringAfterLast('.', "").lowercase() in imageExt
    /**
     * Decided by extension only, never by kind, so only .txt and .md qualify.
     */
    fun isTextSummary(item: com.selvalio.ags.data.AgsInbox.Item): Boolean =
        item.name.substringAfterLast('.', "").lowercase() in setOf("txt", "md")
    /**
     * PDF and text formats are recognised by extension only; media also matches by kind.
     */
    fun canChat(item: com.selvalio.ags.data.AgsInbox.Item): Boolean =
        isAudio(item) || isVideo(item) || isImage(item) || item.name.substringAfterLast('.', "").lowercase() == "pdf" ||
            item.name.substringAfterLast('.', "").lowercase() in textChatExt
    /**
     * Every non-audio item, including unknown types, gets "Xem".
     */
    fun canView(item: com.selvalio.ags.data.AgsInbox.Item): Boolean = !isAudio(item)
    fun hasPasteSource(item: com.selvalio.ags.data.AgsInbox.Item): Boolean =
        item.source == "share" || item.source == "paste"

    /**
     * Menu ngữ cảnh của một dòng. `playing` chỉ đổi nhãn Nghe/Dừng (không đổi enable).
     * `includeXuấtXu` thêm mục Xuất xứ. “Dịch lời” chỉ bật cho âm thanh/video.
     */
    fun rowMenuLabels(
        item: com.selvalio.ags.data.AgsInbox.Item,
        playing: Boolean = false,
        includeXuấtXu: Boolean = hasPasteSource(item),
    ): List<MenuEntry> = buildList {
        // The explicit `this.` calls the list's add, not this helper; add(MenuEntry.divider) also
        // reaches the list's add.
        fun add(text: String, isEnabled: Boolean = true, isDestructive: Boolean = false) {
            this.add(MenuEntry(title = text, enabled = isEnabled, destructive = isDestructive))
        }
        add("Chọn nhiều")
        add(MenuEntry.divider)
        // Audio gets Nghe/Dừng in place of Xem; `playing` only swaps the label.
        if (isAudio(item)) add(if (playing) "Dừng" else "Nghe") else if (canView(item)) add("Xem")
        add("Chia sẻ")
        add("Đổi tên")
        if (includeXuấtXu) add("Xuất xứ")
        add("Chuyển đổi…")
        // Entries that don't apply stay listed but disabled; only the Xuất xứ entry and the
        // Nghe/Xem slot are ever left out.
        add("Dịch lời", isEnabled = isAudio(item) || isVideo(item))
        add("Chat với Agent", isEnabled = canChat(item))
        add("Làm sạch + tóm tắt", isEnabled = isTextSummary(item))
        add(MenuEntry.divider)
        add("Xoá", isDestructive = true)
    }
}
