/*
 * Suspend block for pull-to-refresh: it raises refreshing, reruns load with first = true using the
 * same kind of shared states as the initial load, and then lowers refreshing.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope

class XomRefreshLoad(
 private val refreshing: MutableState<Boolean>,
 private val seedD8Xom: Boolean, private val loc: XomLoc, private val context: Context,
 private val session: AGSSession, private val isAdmin: MutableState<Boolean>,
 private val chuaDoc: MutableState<Map<XomBox, Int>>,
 private val box: MutableState<XomBox>, private val posts: MutableState<List<XomPost>>,
 private val loading: MutableState<Boolean>, private val error: MutableState<String>,
 private val more: MutableState<Boolean>, private val loadSeq: MutableIntState
) : suspend CoroutineScope.() -> Unit {
 /**
  * Because load suspends, refreshing stays true for the whole load; the reset to false is reached
  * only when load returns normally.
  */
 override suspend fun invoke(scope: CoroutineScope) { refreshing.value = true; load(seedD8Xom, loc, context, session, isAdmin, chuaDoc, box, posts, loading, error, more, loadSeq, first = true); refreshing.value = false }
}
