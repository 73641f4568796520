package com.selvalio.ags.ui.chat

/**
 * Thao tác trên 1 topic của cây:
 *  - [AddChild]  thêm topic con ([AddChild.parent] == null = gốc)
 *  - [Rename]    đổi tên
 *  - [Config]    config của topic
 *  - [Delete]    xoá, kèm cờ [Delete.preferMove]
 */
sealed class TopicAction {
    data class AddChild(val parent: MemTopic?) : TopicAction()
    data class Rename(val t: MemTopic) : TopicAction()
    data class Config(val t: MemTopic) : TopicAction()
    /**
     * preferMove defaults to false, so Delete(t) alone carries no move preference.
     */
    data class Delete(val t: MemTopic, val preferMove: Boolean = false) : TopicAction()
}
