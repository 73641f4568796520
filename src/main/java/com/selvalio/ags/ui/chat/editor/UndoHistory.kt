package com.selvalio.ags.ui.chat.editor

import kotlin.collections.ArrayDeque

/**
 * Lịch sử thay đổi của trình sửa ảnh: hoàn tác bước gần nhất.
 * [I] là kiểu ảnh.
 */
class UndoHistory<I>(var image: I) {
    var marks: List<Mark> = emptyList()
        private set
    private val history = ArrayDeque<Pair<I, List<Mark>>>()

    val canUndo: Boolean get() = marks.isNotEmpty() || history.isNotEmpty()

    fun add(m: Mark) { marks = marks + m }
    fun replaceMark(i: Int, m: Mark) { marks = marks.toMutableList().also { it[i] = m } }

    /** Lưu ảnh và marks hiện tại vào lịch sử, rồi thay bằng ảnh mới với marks rỗng. */
    fun bake(newImage: I) {
        // Safe to store without copying, because marks is always replaced with a new list and
        // never mutated.
        history.addLast(image to marks)
        image = newImage
        marks = emptyList()
    }

    fun undo() {
        // Marks are removed one at a time before the previous baked image comes back.
        if (marks.isNotEmpty()) marks = marks.dropLast(1)
        else history.removeLastOrNull()?.let { image = it.first; marks = it.second }
    }

    val historyDepth: Int get() = history.size
}
