package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

// Tải lại danh sách bài Xóm từ đầu (không nối thêm vào danh sách cũ).
internal suspend fun xomTabLoadAction(
    seedD8Xom: Boolean,
    loc: XomLoc,
    context: Context,
    session: AGSSession,
    isAdmin: MutableState<Boolean>,
    chuaDoc: MutableState<Map<XomBox, Int>>,
    box: MutableState<XomBox>,
    posts: MutableState<List<XomPost>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    more: MutableState<Boolean>,
    loadSeq: MutableIntState,
) = xomTabLoad(
    seedD8Xom, loc, context, session, isAdmin, chuaDoc, box, posts, loading, error, more,
    loadSeq, append = false
)
