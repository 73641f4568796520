package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

// Thực hiện một thao tác của người dùng trên bài viết Xóm.
internal suspend fun xomTabThaoTacAction(
    post: XomPost,
    tac: XomPost.ThaoTac,
    context: Context,
    session: AGSSession,
    posts: MutableState<List<XomPost>>,
    chuaDoc: MutableState<Map<XomBox, Int>>,
    error: MutableState<String?>,
    seedD8Xom: Boolean,
    loc: XomLoc,
    isAdmin: MutableState<Boolean>,
    box: MutableState<XomBox>,
    loading: MutableState<Boolean>,
    more: MutableState<Boolean>,
    loadSeq: MutableIntState,
    xoaBai: MutableState<XomPost?>,
    baoCao: MutableState<XomMuc?>,
    chan: MutableState<XomMuc?>,
) = xomTabRunThaoTac(
    context, session, posts, chuaDoc, error, seedD8Xom, loc, isAdmin,
    box, loading, more, loadSeq, xoaBai, baoCao, chan, post, tac
)
