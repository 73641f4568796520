/*
 * Suspend block for retrying a load: it passes every captured state holder to load with first =
 * true, the same call that XomObsInitialLoad makes.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope

class XomRetryLoad(
 private val seedD8Xom: Boolean, private val loc: XomLoc, private val context: Context,
 private val session: AGSSession, private val isAdmin: MutableState<Boolean>,
 private val chuaDoc: MutableState<Map<XomBox, Int>>,
 private val box: MutableState<XomBox>, private val posts: MutableState<List<XomPost>>,
 private val loading: MutableState<Boolean>, private val error: MutableState<String>,
 private val more: MutableState<Boolean>, private val loadSeq: MutableIntState
) : suspend CoroutineScope.() -> Unit {
 /**
  * The CoroutineScope receiver is unused, and invoke returns Unit, so nothing from load is handed
  * back to the caller.
  */
 override suspend fun invoke(scope: CoroutineScope) { load(seedD8Xom, loc, context, session, isAdmin, chuaDoc, box, posts, loading, error, more, loadSeq, first = true) }
}
