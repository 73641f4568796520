package com.selvalio.ags.ui.chat

import android.content.ClipData
import android.net.Uri

/**
 * Logic thả thuần (không Android-UI): gom dropped text/uri từ ClipData thành Item phẳng.
 */
object ChatDrop {
    sealed class Item {
        data class File(val uri: Uri) : Item()
        data class Text(val text: String) : Item()
    }
    /** ClipData (null/rỗng ⇒ emptyList) → Item phẳng, giữ thứ tự. */
    fun parseClip(clip: ClipData?): List<Item> {
        if (clip == null || clip.itemCount == 0) return emptyList()
        val out = ArrayList<Item>(clip.itemCount)
        for (i in 0 until clip.itemCount) {
            val it = clip.getItemAt(i) ?: continue
            val u = it.uri
            // A Uri wins: an item with both a Uri and text yields only File.
            if (u != null) { out.add(Item.File(u)); continue }
            val t = it.text?.toString()?.trim()
            // Text is trimmed, and items left empty are dropped.
            if (!t.isNullOrEmpty()) out.add(Item.Text(t))
        }
        return out
    }
    /** Nối đoạn thả vào composer ĐANG gõ, KHÔNG đè: rỗng/khoảng trắng ⇒ giữ nguyên, else thêm \n. */
    fun mergeText(current: String, dropped: String): String {
        val d = dropped.trim()
        if (d.isEmpty()) return current
        // E.g. "hi" plus " ok " gives "hi\nok". A blank current string is replaced, not kept.
        return if (current.isBlank()) d else "$current\n$d"
    }
}
